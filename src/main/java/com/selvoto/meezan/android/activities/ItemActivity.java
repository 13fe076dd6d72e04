/*
 * Shows a form that creates a new item or edits an existing one, sends it to the server through
 * RetrofitManager, and updates ItemsManager once the server accepts the change. onCreate builds
 * the views, and an ITEM_ID extra switches the screen into edit mode by loading that item and
 * filling the form. The newItemPage flag and itemToUpdate carry that mode to the action button and
 * the delete menu entry. Each save validates price, MRP, unit and name, then builds or updates an
 * Item and shows a progress dialog; the callbacks dismiss it, show a result dialog, or hand a 401
 * to SharedPreferenceManager. A barcode scan fills the EAN field, and onResume closes the screen
 * when no token is stored.
 */
package com.selvoto.meezan.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.models.Item;
import com.selvoto.meezan.android.utilities.ItemsManager;
import com.selvoto.meezan.android.utilities.ProgressDialogManager;
import com.selvoto.meezan.android.utilities.SharedPreferenceManager;
import com.selvoto.meezan.android.webservice.BaseResponseModel;
import com.selvoto.meezan.android.webservice.RetrofitManager;
import com.selvoto.meezan.android.webservice.responsemodel.ItemResponseModel;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One activity serves both add and edit modes. In add mode itemToUpdate stays null and newItemPage
 * stays true; in edit mode setupEditItemForm sets both. Every network call shows the shared
 * ProgressDialogManager dialog before the request, and each callback dismisses it before doing
 * anything else.
 */
public class ItemActivity extends AppCompatActivity {

    /**
     * Intent extra key for the id of the item to edit. A missing extra reads as 0, which means add
     * mode.
     */
    public static final String ITEM_ID = "item_id";
    /**
     * Starts true and is set to false only by setupEditItemForm. The action button's listener
     * reads it on every click to choose between addItem and editItem.
     */
    private Boolean newItemPage = true;
    private EditText mItemNameView;
    private EditText mItemPriceView;
    private EditText mItemMrpView;
    private EditText mItemIdView;
    private EditText mItemEanView;
    private RadioButton mRadioButtonKg;
    private RadioButton mRadioButtonPcs;
    private EditText mItemTaxView;
    private EditText mItemCostView;
    private EditText mItemStockView;
    private TextView mItemUnitErrorMessage;
    private TextView mItemHint;
    private Button mActionButton;
    private ImageButton mBarcodeScannerButton;
    /**
     * The item being edited, as returned by ItemsManager.getItem. It is null in add mode and when
     * the id was not found, and the delete menu entry checks for that null.
     */
    private Item itemToUpdate;

    /**
     * Order matters here: initViews must run before setupListeners, setUpViews and
     * setupEditItemForm, because all three use the view fields it assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item);

        setupActionBar();

        initViews();

        setupListeners();

        setUpViews();


        // Because 0 is the default, an intent without the extra, or with id 0, opens an empty add
        // form.
        int editItemId = getIntent().getIntExtra(ITEM_ID, 0);

        if(editItemId != 0) {
            setupEditItemForm(editItemId);
        }

    }

    /**
     * Cost, stock and tax are made visible only for standard and premium users. For other user
     * types they keep the layout's own visibility. Save still reads their text and turns an empty
     * value into "0.0".
     */
    private void setUpViews() {
        if(SharedPreferenceManager.getInstance(this).getUserType().equals(Constants.USER_TYPE_STANDARD) || SharedPreferenceManager.getInstance(this).getUserType().equals(Constants.USER_TYPE_PREMIUM)){
            mItemCostView.setVisibility(View.VISIBLE);
            mItemStockView.setVisibility(View.VISIBLE);
            mItemTaxView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The action button decides between add and edit at click time, not when the listener is
     * attached. The scanner button starts a scan whose result comes back in onActivityResult.
     */
    private void setupListeners() {
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(newItemPage)
                    addItem();
                else
                    editItem();
            }
        });

        mBarcodeScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(ItemActivity.this);
                // Limits the scanner to one-dimensional (linear) barcode formats, the kind written
                // into the EAN field.
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                integrator.setPrompt("Scan a barcode");
                integrator.setCameraId(0);  // Use a specific camera of the device
                integrator.setBeepEnabled(true);
                integrator.initiateScan();
            }
        });
    }




    /**
     * Runs every time the screen comes back to the foreground, so a token cleared elsewhere, for
     * example by invalidTokenDetected after a 401, closes this form when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(SharedPreferenceManager.getInstance(this).getPerishableToken().equalsIgnoreCase("")){
            finish();
        }
    }



    /**
     * Only the scanner's request code is handled. A cancelled scan, or any result other than
     * RESULT_OK, leaves the EAN field as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // SCAN_RESULT is the extra the scanner puts the decoded barcode text into. It
                // replaces whatever EAN was typed before.
                String contents = intent.getStringExtra("SCAN_RESULT");
                mItemEanView.setText(contents);
            }
        }
    }

    /**
     * Switches the form into edit mode and fills it from the stored item with the given id. If the
     * id is not found, the dialog below is shown and no fields are filled.
     */
    private void setupEditItemForm(int id){
        // The flag is cleared before the lookup, so even when the item is missing the screen
        // counts as edit mode while the dialog is showing.
        newItemPage = false;
        itemToUpdate = ItemsManager.getInstance(this).getItem(id);

        // The activity closes from the OK button, and also when Back cancels the dialog, so no
        // form is left open without an item to edit.
        if(itemToUpdate == null) {
            new AlertDialog.Builder(ItemActivity.this)
                    .setTitle(Constants.HTTP_ERROR_TITLE)
                    .setMessage(Constants.ITEM_NOT_FOUND_MESSAGE)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .create()
                    .show();
            return;
        }

        // The PLU is shown with a "PLU NO. " prefix in the id field, which is visible only in edit
        // mode. Neither save method reads this field.
        mItemIdView.setText("PLU NO. " + itemToUpdate.getPlu());
        mItemIdView.setVisibility(View.VISIBLE);

        mItemNameView.setText(itemToUpdate.getName());
        // Two decimals, for example 12.5 is shown as "12.50", with a point in every locale, as the
        // save parses it with Float.valueOf.
        mItemPriceView.setText(String.format(Locale.US, "%.2f", itemToUpdate.getPrice()));
        mItemMrpView.setText(String.format(Locale.US, "%.2f", itemToUpdate.getMrp()));
        mItemEanView.setText(itemToUpdate.getEan());

        String stockText = "";

        // The stock's precision follows the unit: kg shows three decimals, so 1.5 becomes "1.500",
        // and pcs shows none, so 4.0 becomes "4". No radio button is checked for any other unit,
        // so saving such an item fails the unit check until one is chosen.
        if(itemToUpdate.getUnit().equals(Constants.ITEM_UNIT_KG)){
            mRadioButtonKg.setChecked(true);
            stockText = String.format(Locale.US, "%.3f", itemToUpdate.getStock());
        }
        else if(itemToUpdate.getUnit().equals(Constants.ITEM_UNIT_PCS)){
            mRadioButtonPcs.setChecked(true);
            stockText = String.format(Locale.US, "%.0f", itemToUpdate.getStock());
        }
        else {
            // For a unit that is neither kg nor pcs, the stock uses Float's default text, for
            // example "2.25".
            stockText = itemToUpdate.getStock().toString();
        }

        mItemStockView.setText(stockText);

        // Tax and cost use the same two-decimal US format as price, so the Float.valueOf parse on
        // save reads them back.
        mItemTaxView.setText(String.format(Locale.US, "%.2f", itemToUpdate.getTax()));
        mItemCostView.setText(String.format(Locale.US, "%.2f", itemToUpdate.getCost()));

        // Relabels the shared action button and hint for editing. The button's listener already
        // chooses editItem through newItemPage.
        mActionButton.setText(getResources().getString(R.string.action_item_edit));
        mItemHint.setText(getResources().getString(R.string.item_update_instruction));
    }

    /**
     * Looks up every form view from activity_item. The fields stay null until this runs, so it has
     * to come before any method that touches them.
     */
    private void initViews(){
        // Set up the item form.
        mItemNameView = (EditText) findViewById(R.id.item_name);
        mItemPriceView = (EditText) findViewById(R.id.price);
        mItemEanView = (EditText) findViewById(R.id.ean);

        mRadioButtonKg = (RadioButton) findViewById(R.id.radioButtonKg);
        mRadioButtonPcs = (RadioButton) findViewById(R.id.radioButtonPcs);

        mItemUnitErrorMessage = (TextView) findViewById(R.id.error_item_unit);

        mActionButton = (Button) findViewById(R.id.item_action_button);
        mItemHint = (TextView) findViewById(R.id.item_action_hint);
        mItemIdView = (EditText) findViewById(R.id.item_id);

        mBarcodeScannerButton = (ImageButton) findViewById(R.id.barcodeScannerButton);

        mItemTaxView = (EditText) findViewById(R.id.item_tax);
        mItemCostView = (EditText) findViewById(R.id.item_cost);
        mItemStockView = (EditText) findViewById(R.id.item_stock);

        mItemMrpView = (EditText) findViewById(R.id.mrp);
    }

    /**
     * The toolbar becomes the support action bar, with the up arrow enabled. Pressing up goes
     * through onOptionsItemSelected to the superclass.
     */
    private void setupActionBar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.title_activity_item));
    }

    /**
     * Validates the form and, if every check passes, sends a new item to the server. Only the
     * first branch of each check can fail on an empty field. Stock, tax and cost are not checked;
     * they only get a "0.0" default.
     */
    public void addItem() {

        // Reset errors.
        mItemNameView.setError(null);
        mItemPriceView.setError(null);

        String itemName = mItemNameView.getText().toString();
        String itemPrice = mItemPriceView.getText().toString();
        String itemMrp = mItemMrpView.getText().toString();
        String itemUnit = "";
        String itemEan = mItemEanView.getText().toString();
        String itemStock = mItemStockView.getText().toString();
        String itemTax = mItemTaxView.getText().toString();
        String itemCost = mItemCostView.getText().toString();

        // Empty optional fields become defaults, so an empty stock, tax or cost is sent as 0.0 and
        // not left as text Float.valueOf cannot parse.
        if(TextUtils.isEmpty(itemEan)) itemEan = "";
        if(TextUtils.isEmpty(itemStock)) itemStock = "0.0";
        if(TextUtils.isEmpty(itemTax)) itemTax = "0.0";
        if(TextUtils.isEmpty(itemCost)) itemCost = "0.0";

        boolean cancel = false;
        View focusView = null;


        // The checks run in the order price, MRP, unit, name, and each failure overwrites
        // focusView. So the last failing check gets the focus: with a bad price and an empty name,
        // the name field is focused.
        if (TextUtils.isEmpty(itemPrice)) {
            mItemPriceView.setError(getString(R.string.error_field_required));
            focusView = mItemPriceView;
            cancel = true;
        }
        else if(isPriceInvalid(itemPrice)){
            mItemPriceView.setError(getString(R.string.error_invalid_price));
            focusView = mItemPriceView;
            cancel = true;
        }


        if (TextUtils.isEmpty(itemMrp)) {
            mItemMrpView.setError(getString(R.string.error_field_required));
            focusView = mItemMrpView;
            cancel = true;
        }
        else if(isPriceInvalid(itemMrp)){
            mItemMrpView.setError(getString(R.string.error_invalid_price));
            focusView = mItemMrpView;
            cancel = true;
        }

        // The unit error is shown in a separate TextView, and the focus goes to the kg radio
        // button. A passing check clears that message left from an earlier attempt.
        if(!mRadioButtonKg.isChecked() && !mRadioButtonPcs.isChecked()){
            mItemUnitErrorMessage.setText(getString(R.string.error_field_required));
            focusView = mRadioButtonKg;
            cancel = true;
        }
        else{
            mItemUnitErrorMessage.setText("");
            // Kg wins if checked; otherwise the pcs button must be the checked one, because the
            // branch above caught the case where neither is.
            itemUnit = mRadioButtonKg.isChecked() ? Constants.ITEM_UNIT_KG : Constants.ITEM_UNIT_PCS;
        }

        if (TextUtils.isEmpty(itemName)) {
            mItemNameView.setError(getString(R.string.error_field_required));
            focusView = mItemNameView;
            cancel = true;
        }
        else if (isItemNameInvalid(itemName)) {
            mItemNameView.setError(getString(R.string.error_invalid_item_name));
            focusView = mItemNameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt add and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background request to
            // create the item.

            ProgressDialogManager.getInstance(this).setProgressMessage("Creating item...").show();

            // By this point price and MRP have passed isPriceInvalid, so their Float.valueOf calls
            // parse the same text that was already checked.
            Item item = new Item(itemName, Float.valueOf(itemPrice), itemUnit, itemEan);

            item.setStock(Float.valueOf(itemStock));
            item.setTax(Float.valueOf(itemTax));
            item.setCost(Float.valueOf(itemCost));
            item.setMrp(Float.valueOf(itemMrp));

            // The callback runs after the request completes, so the progress dialog shown above
            // stays up until success or failure dismisses it.
            RetrofitManager.getInstance(this).createItem(item, new Callback<ItemResponseModel>() {
                @Override
                public void success(ItemResponseModel itemResponseModel, Response response) {

                    ProgressDialogManager.getInstance(ItemActivity.this).dismiss();

                    // On success, the OK button closes the activity. A server-side rejection shows
                    // the server's message and keeps the form open for correction.
                    if(RetrofitManager.isApiSuccessfull(itemResponseModel)){
                        new AlertDialog.Builder(ItemActivity.this)
                            .setTitle(Constants.HTTP_SUCCESS_TITLE)
                            .setMessage(itemResponseModel.getMessage())
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .create()
                            .show();

                        // Adds the item returned by the server, not the local item built above.
                        // show() does not block, so this runs right away, before the user presses
                        // OK.
                        ItemsManager.getInstance(ItemActivity.this).appendToItemList(itemResponseModel.getData());
                    }
                    else{
                        new AlertDialog.Builder(ItemActivity.this)
                            .setTitle(Constants.HTTP_ERROR_TITLE)
                            .setMessage(itemResponseModel.getMessage())
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    ProgressDialogManager.getInstance(ItemActivity.this).dismiss();

                    // A 401 response goes to invalidTokenDetected without any dialog. Any other
                    // failure, including one with no HTTP response at all, such as a network
                    // error, shows the generic error message.
                    if(error.getResponse() != null && error.getResponse().getStatus() == 401){
                        SharedPreferenceManager.getInstance(ItemActivity.this).invalidTokenDetected();
                    }else{
                        new AlertDialog.Builder(ItemActivity.this)
                                .setTitle(Constants.HTTP_ERROR_TITLE)
                                .setMessage(Constants.HTTP_ERROR_MESSAGE)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            });
        }
    }

    /**
     * The edit counterpart of addItem: the same defaults and validation, then an update request
     * for itemToUpdate. It is reached only when newItemPage is false.
     */
    private void editItem() {

        // Reset errors.
        mItemNameView.setError(null);
        mItemPriceView.setError(null);

        String itemName = mItemNameView.getText().toString();
        String itemPrice = mItemPriceView.getText().toString();
        String itemMrp = mItemMrpView.getText().toString();
        String itemUnit = "";
        String itemEan = mItemEanView.getText().toString();
        String itemStock = mItemStockView.getText().toString();
        String itemTax = mItemTaxView.getText().toString();
        String itemCost = mItemCostView.getText().toString();

        if(TextUtils.isEmpty(itemEan)) itemEan = "";
        if(TextUtils.isEmpty(itemStock)) itemStock = "0.0";
        if(TextUtils.isEmpty(itemTax)) itemTax = "0.0";
        if(TextUtils.isEmpty(itemCost)) itemCost = "0.0";

        boolean cancel = false;
        View focusView = null;


        if (TextUtils.isEmpty(itemPrice)) {
            mItemPriceView.setError(getString(R.string.error_field_required));
            focusView = mItemPriceView;
            cancel = true;
        }
        else if(isPriceInvalid(itemPrice)){
            mItemPriceView.setError(getString(R.string.error_invalid_price));
            focusView = mItemPriceView;
            cancel = true;
        }

        if (TextUtils.isEmpty(itemMrp)) {
            mItemMrpView.setError(getString(R.string.error_field_required));
            focusView = mItemMrpView;
            cancel = true;
        }
        else if(isPriceInvalid(itemMrp)){
            mItemMrpView.setError(getString(R.string.error_invalid_price));
            focusView = mItemMrpView;
            cancel = true;
        }

        if(!mRadioButtonKg.isChecked() && !mRadioButtonPcs.isChecked()){
            mItemUnitErrorMessage.setText(getString(R.string.error_field_required));
            focusView = mRadioButtonKg;
            cancel = true;
        }
        else{
            mItemUnitErrorMessage.setText("");
            itemUnit = mRadioButtonKg.isChecked() ? Constants.ITEM_UNIT_KG : Constants.ITEM_UNIT_PCS;
        }

        if (TextUtils.isEmpty(itemName)) {
            mItemNameView.setError(getString(R.string.error_field_required));
            focusView = mItemNameView;
            cancel = true;
        }
        else if (isItemNameInvalid(itemName)) {
            mItemNameView.setError(getString(R.string.error_invalid_price));
            focusView = mItemNameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the update and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background request to
            // update the item.

            ProgressDialogManager.getInstance(this).setProgressMessage("Updating item...").show();

            // itemToUpdate is changed in place before the request is sent, so it holds the form's
            // values even if the server rejects the update or the call fails.
            itemToUpdate.setName(itemName);
            itemToUpdate.setPrice(Float.valueOf(itemPrice));
            itemToUpdate.setUnit(itemUnit);
            itemToUpdate.setEan(itemEan);

            itemToUpdate.setStock(Float.valueOf(itemStock));
            itemToUpdate.setTax(Float.valueOf(itemTax));
            itemToUpdate.setCost(Float.valueOf(itemCost));
            itemToUpdate.setMrp(Float.valueOf(itemMrp));

            RetrofitManager.getInstance(this).editItem(itemToUpdate, new Callback<ItemResponseModel>() {
                @Override
                public void success(ItemResponseModel itemResponseModel, Response response) {

                    ProgressDialogManager.getInstance(ItemActivity.this).dismiss();

                    if(RetrofitManager.isApiSuccessfull(itemResponseModel)){

                        new AlertDialog.Builder(ItemActivity.this)
                                .setTitle(Constants.HTTP_SUCCESS_TITLE)
                                .setMessage(itemResponseModel.getMessage())
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                                .create()
                                .show();

                        // The local copy in ItemsManager is updated only on server success, using
                        // the modified itemToUpdate, since the response data is not read here.
                        ItemsManager.getInstance(ItemActivity.this).editItem(itemToUpdate);
                    }
                    else{
                        new AlertDialog.Builder(ItemActivity.this)
                                .setTitle(Constants.HTTP_ERROR_TITLE)
                                .setMessage(itemResponseModel.getMessage())
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    ProgressDialogManager.getInstance(ItemActivity.this).dismiss();

                    if(error.getResponse() != null && error.getResponse().getStatus() == 401){
                        SharedPreferenceManager.getInstance(ItemActivity.this).invalidTokenDetected();
                    }else{
                        new AlertDialog.Builder(ItemActivity.this)
                                .setTitle(Constants.HTTP_ERROR_TITLE)
                                .setMessage(Constants.HTTP_ERROR_MESSAGE)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Sends a delete request for the given id. The success path removes itemToUpdate from
     * ItemsManager, so it expects the id to belong to that item, as the menu handler ensures.
     */
    public void deleteItem(int itemId){
        ProgressDialogManager.getInstance(this).setProgressMessage("Deleting item...").show();

        RetrofitManager.getInstance(this).deleteItems(itemId, new Callback<BaseResponseModel>() {
            @Override
            public void success(BaseResponseModel baseResponseModel, Response response) {

                ProgressDialogManager.getInstance(ItemActivity.this).dismiss();

                // The status here is compared with HTTP_STATUS_SUCCESS directly, unlike create and
                // edit, which go through RetrofitManager.isApiSuccessfull.
                if(baseResponseModel.getStatus().equals(Constants.HTTP_STATUS_SUCCESS)){

                    finish();
                    // finish() only schedules the close, so the removal on this line still runs.
                    ItemsManager.getInstance(ItemActivity.this).removeItem(itemToUpdate);
                }
                else{
                    new AlertDialog.Builder(ItemActivity.this)
                            .setTitle(Constants.HTTP_ERROR_TITLE)
                            .setMessage(baseResponseModel.getMessage())
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                ProgressDialogManager.getInstance(ItemActivity.this).dismiss();

                // The same handling as create and edit: a 401 goes to invalidTokenDetected, and
                // every other failure shows the generic error.
                if(error.getResponse() != null && error.getResponse().getStatus() == 401){
                    SharedPreferenceManager.getInstance(ItemActivity.this).invalidTokenDetected();
                }else{
                    new AlertDialog.Builder(ItemActivity.this)
                            .setTitle(Constants.HTTP_ERROR_TITLE)
                            .setMessage(Constants.HTTP_ERROR_MESSAGE)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            }
        });
    }

    private boolean isItemNameInvalid(String itemName) {
        return itemName.length() <=0;
    }

    /**
     * Any text that Float.valueOf parses passes this check, including negative values such as
     * "-5", exponent forms such as "1e3", and text with spaces around it.
     */
    private boolean isPriceInvalid(String price){
        try{
            Float.valueOf(price);
            return false;
        }
        catch (NumberFormatException e)
        {
            return true;
        }
    }


    /**
     * Returning true makes the inflated item_actions menu appear in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.item_actions, menu);
        return true;
    }

    /**
     * Only the delete entry is handled here; up navigation and any other entries go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Delete asks first, and only for an item open for editing.
        if (id == R.id.action_delete && itemToUpdate != null) {
            // The confirmation message puts the item's name in place of the Constants.ITEM_NAME
            // placeholder. OK calls deleteItem, and Cancel only closes the dialog.
            new AlertDialog.Builder(ItemActivity.this)
                    .setTitle(Constants.CONFIRM_TITLE)
                    .setMessage(Constants.CONFIRM_DELETE_MESSAGE.replace(Constants.ITEM_NAME, itemToUpdate.getName()))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteItem(itemToUpdate.getId());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
            return true;
        }
        // This path is also taken when delete is chosen in add mode, because itemToUpdate is null
        // then, so nothing is deleted.
        return super.onOptionsItemSelected(item);
    }
}
