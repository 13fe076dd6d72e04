/*
 * Presents a form for a purchase: vendor, date, bill date, invoice number and a list of item rows,
 * each row being an item name picked from an autocomplete list, a quantity and a cost. onCreate
 * binds the views, then setUpViews either adds one blank row or fills the vendor, the bill date
 * and one row per item from a purchase PurchaseManager already stores, and only then does
 * setListeners choose whether the save button creates or edits. On save the validators run in
 * order and stop at the first failing group. On success the rows become PurchaseItem objects in
 * purchaseItems, the purchase is handed to PurchaseManager and PurchasePreviewActivity is opened.
 * Item names come from ItemsManager, whose list may arrive later and trigger a rebuild of every
 * row's drop down.
 */
package com.selvoto.meezan.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.models.Item;
import com.selvoto.meezan.android.models.Purchase;
import com.selvoto.meezan.android.models.PurchaseItem;
import com.selvoto.meezan.android.utilities.ItemsManager;
import com.selvoto.meezan.android.utilities.PurchaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends AppCompatActivity implements PurchaseManager.PurchaseListener, ItemsManager.ItemListChanged {

    // UI references.
    private EditText mVendorView, mDateView, mBillDateView, mInvNumberView;
    private Button mCreatePurchaseButton;
    private LinearLayout purchaseItemsParentView;
    /**
     * Rebuilt from the visible rows on each validation pass and saved with the purchase; it holds
     * only rows that passed while no earlier row had failed.
     */
    private List<PurchaseItem> purchaseItems;
    private ImageButton addNewItemButton;
    /**
     * One entry per inflated row, including rows hidden with their remove button; those keep
     * removed set and validation skips them.
     */
    private List<PurchaseItemViews> mItemViews;
    /**
     * Reset to null at the start of each save; every failing check then sets it to its own field,
     * so after a pass it holds the last field that failed.
     */
    private TextView focusView;
    /**
     * Loaded from PurchaseManager in setUpViews; null means a brand-new form.
     */
    private Purchase purchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        setupActionBar();
        initViews();
        setUpViews();
        // setListeners must come after setUpViews, because it reads purchase, which setUpViews
        // loads.
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener that getItemsNameList may have added while the item list was
        // loading.
        ItemsManager.getInstance(this).removeItemsListChangedListener(this);
    }

    private void setListeners() {
        addNewItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewPurchaseItem();
            }
        });

        // A missing stored purchase, or one with id 0, is treated as new and saved through
        // createPurchase; any other id goes through editPurchase.
        if (purchase == null || purchase.getId() == 0) {
            mCreatePurchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createPurchase();
                }
            });
        } else {
            mCreatePurchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editPurchase();
                }
            });
        }
    }

    private void setUpViews() {
        // With a stored purchase, rows come from its items and the add button is hidden, so rows
        // can be changed or removed but not added.
        purchase = PurchaseManager.getInstance(this).getStoredPurchase();
        if (purchase == null) {
            addNewPurchaseItem();
        } else {
            addNewItemButton.setVisibility(View.GONE);
            mCreatePurchaseButton.setText(getResources().getString(R.string.action_edit_purchase));

            mVendorView.setText(purchase.getVendor());
            // The bill date is checked on saving, so the stored one is shown.
            mBillDateView.setText(purchase.getBillDate());

            for (PurchaseItem item : purchase.getItems()) {
                addNewPurchaseItem(item);
            }
        }
    }

    /**
     * The row is pre-filled from an existing purchase item, and PurchaseItemViews.setupViews
     * disables its name field, so only quantity and cost can change.
     */
    private void addNewPurchaseItem(PurchaseItem item) {
        View purchaseItemView = LayoutInflater.from(this).inflate(R.layout.inc_purchace_view_item, null);

        PurchaseItemViews itemViews = new PurchaseItemViews(purchaseItemView, item);
        mItemViews.add(itemViews);
        purchaseItemsParentView.addView(purchaseItemView);

        setUpItemDropDown(itemViews.mItemView);
    }

    /**
     * Add Purchase item view to activity
     */
    private void addNewPurchaseItem() {
        // The row is registered in mItemViews as well as added to the layout, so validation sees
        // it.
        View purchaseItemView = LayoutInflater.from(this).inflate(R.layout.inc_purchace_view_item, null);

        PurchaseItemViews itemViews = new PurchaseItemViews(purchaseItemView);
        mItemViews.add(itemViews);
        purchaseItemsParentView.addView(purchaseItemView);

        setUpItemDropDown(itemViews.mItemView);

    }

    private void initViews() {
        //initialize view elements
        purchaseItemsParentView = (LinearLayout) findViewById(R.id.purchase_items_parent_view);
        mCreatePurchaseButton = (Button) findViewById(R.id.create_purchase_button);
        addNewItemButton = (ImageButton) findViewById(R.id.add_new_item_button);

        mVendorView = (EditText) findViewById(R.id.vendor_view);
        mDateView = (EditText) findViewById(R.id.date_view);
        mBillDateView = (EditText) findViewById(R.id.bill_date_view);
        mInvNumberView = (EditText) findViewById(R.id.inv_number_view);

        // Both lists must exist before setUpViews adds rows.
        mItemViews = new ArrayList<>();
        purchaseItems = new ArrayList<>();
    }

    /**
     * Rebuilds the adapter on every row once the item list arrives, hidden rows included.
     */
    private void setUpItemDropDown() {
        for (final PurchaseItemViews mItemView : mItemViews) {
            setUpItemDropDown(mItemView.mItemView);
        }
    }

    /**
     * Each call builds a new adapter over a fresh list from getItemsNameList, so a rebuild picks
     * up names loaded since the row was created.
     */
    private void setUpItemDropDown(final AutoCompleteTextView mItemView) {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, getItemsNameList());
        mItemView.setAdapter(adapter);

        mItemView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Show all suggestion as current EditText keep changing
                mItemView.showDropDown();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mItemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean gainFocus) {
                // Losing focus clears the highlighted suggestion in the drop down.
                if (!gainFocus) {
                    mItemView.clearListSelection();
                }
            }
        });
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(Constants.PURCHASE);

        // Show the Up button in the action bar.
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds names in the same form that getItemId matches against: for an item named Rice with
     * plu 12 the entry is Rice (plu: 12). If ItemsManager has no list yet, it registers this
     * activity for itemListChanged, asks for a refresh and returns an empty list.
     */
    private List<String> getItemsNameList() {
        List<String> items = new ArrayList<>();
        List<Item> list = ItemsManager.getInstance(this).getItemList();
        if (list == null) {
            // Item list not loaded yet; the drop down is refreshed in itemListChanged
            ItemsManager.getInstance(this).addItemsListChangedListeners(this);
            ItemsManager.getInstance(this).refreshItemListIfEmpty();
        } else {
            for (Item item : list) {
                items.add(item.getName() + " (plu: " + item.getPlu() + ")");
            }
        }
        return items;
    }

    /**
     * Method to edit old Purchase.
     * Attempts to create old purchase by getting stored Purchase from PurchaseManager.
     */

    public void editPurchase() {
        // Reset errors.
        focusView = null;

        // Check for a valid Vendor
        boolean cancel = validateVendor();
        // Each check runs only if all before it passed, so errors appear for one group at a time:
        // vendor, then rows, then date, then bill date. The stored items are passed so that each
        // row keeps its existing purchase item id.
        cancel = cancel || validateItemsQtyandRate(purchase.getItems());
        cancel = cancel || validateDate();
        cancel = cancel || validateBillDate();

        // focusView is not null here, because every check that returns true sets it first.
        if (cancel) {
            // There was an error; don't attempt to create purchase and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // perform the update purchase  task.
            purchase.setVendor(mVendorView.getText().toString());
            // Only the vendor and the items are copied back; date, bill date and invoice number
            // keep their stored values.
            purchase.setItems(purchaseItems);

            // Passes true where createPurchase passes false, then opens the preview, which reads
            // the stored purchase back from PurchaseManager.
            PurchaseManager.getInstance(this).storePurchase(purchase, this, true);
            startActivity(new Intent(this, PurchasePreviewActivity.class));
        }
    }

    /**
     * Method to create new Purchase.
     * Attempts to create new purchase by getting data from UI views.
     */
    public void createPurchase() {
        // Reset errors.
        focusView = null;

        // Check for a valid Vendor
        boolean cancel = validateVendor();
        // Same short-circuit order as editPurchase; the rows go through validateItems, which
        // assigns no purchase item ids.
        cancel = cancel || validateItems();
        cancel = cancel || validateDate();
        cancel = cancel || validateBillDate();

        if (cancel) {
            // There was an error; don't attempt to create purchase and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // create purchase task.
            Purchase mPurchase = new Purchase();
            // Fields are copied as typed, and the date may be empty because validateDate allows
            // that.
            mPurchase.setVendor(mVendorView.getText().toString());
            mPurchase.setDate(mDateView.getText().toString());
            mPurchase.setBillDate(mBillDateView.getText().toString());
            mPurchase.setInvoiceNo(mInvNumberView.getText().toString());
            mPurchase.setItems(purchaseItems);

            PurchaseManager.getInstance(this).storePurchase(mPurchase, this, false);
            startActivity(new Intent(this, PurchasePreviewActivity.class));
        }
    }

    /**
     * Each validator calls this first, so a field fixed since the last save attempt no longer
     * shows its old error.
     */
    public void removeErrorMessage(TextView view) {
        view.setError(null);
    }

    private boolean validateVendor() {
        // Check for a valid Vendor
        removeErrorMessage(mVendorView);
        // TextUtils.isEmpty is true only for zero length, so a vendor made only of spaces passes.
        if (TextUtils.isEmpty(mVendorView.getText().toString())) {
            mVendorView.setError(getString(R.string.error_field_required));
            focusView = mVendorView;
            return true;
        }
        return false;
    }

    private boolean validateDate() {
        // Check for a valid date
        removeErrorMessage(mDateView);
        String date = mDateView.getText().toString();
        // An empty date counts as valid; only a filled-in date is parsed.
        if (TextUtils.isEmpty(date)) {
            return false;
        }

        try {
            // The pattern expects day, month and year separated by slashes, with day and month in
            // one or two digits. DateFormat.parse reads from the start of the text and need not
            // use all of it.
            SimpleDateFormat fmt = new SimpleDateFormat("d/M/yyyy");
            // Strict, so a month above twelve is an error rather than rolled into the next year.
            fmt.setLenient(false);
            fmt.parse(date);
        } catch (ParseException e) {
            // The parser's own message becomes the field's error text.
            mDateView.setError(e.getLocalizedMessage());
            focusView = mDateView;
            return true;
        }

        //Everything's fine
        return false;
    }

    private boolean validateBillDate() {
        // Check for a valid date
        removeErrorMessage(mBillDateView);
        // There is no empty check here, unlike validateDate, so an empty bill date fails to parse
        // and is reported as an error.
        String date = mBillDateView.getText().toString();

        try {
            SimpleDateFormat fmt = new SimpleDateFormat("d/M/yyyy");
            // Strict, so a month above twelve is an error rather than rolled into the next year.
            fmt.setLenient(false);
            fmt.parse(date);
        } catch (ParseException e) {
            mBillDateView.setError(e.getLocalizedMessage());
            focusView = mBillDateView;
            return true;
        }

        //Everything's fine
        return false;
    }

    /**
     * Only emptiness is checked; the text is later read with Float.valueOf.
     */
    private boolean validateCost(TextView cost) {
        removeErrorMessage(cost);
        if (TextUtils.isEmpty(cost.getText().toString())) {
            cost.setError(getString(R.string.error_field_required));
            focusView = cost;
            return true;
        }
        return false;
    }

    private boolean validateQuantity(TextView quantity) {
        removeErrorMessage(quantity);
        if (TextUtils.isEmpty(quantity.getText().toString())) {
            quantity.setError(getString(R.string.error_field_required));
            focusView = quantity;
            return true;
        }
        return false;
    }

    private boolean validateItem(TextView item) {
        removeErrorMessage(item);
        if (TextUtils.isEmpty(item.getText().toString())) {
            item.setError(getString(R.string.error_field_required));
            focusView = item;
            return true;
        }
        return false;
    }

    /**
     * Get Item's id from Item's name as stored in Item List
     */
    private int getItemId(TextView mItemNameView) {
        // An empty name fails in validateItem, which has already set the error and the focus.
        if (validateItem(mItemNameView)) return -1;
        String itemName = mItemNameView.getText().toString();
        // Until the item list has loaded, no name matches.
        List<Item> list = ItemsManager.getInstance(this).getItemList();
        // A null list is read as empty, so every name is rejected until ItemsManager has loaded.
        for (Item item : list == null ? new ArrayList<Item>() : list) {
            String name = item.getName() + " (plu: " + item.getPlu() + ")";
            // The text must equal the formatted name, ignoring case, and the first matching item
            // wins.
            if (itemName.equalsIgnoreCase(name)) {
                return item.getId();
            }
        }
        // With no match the field is flagged, and -1 signals failure to the callers.
        mItemNameView.setError(getString(R.string.error_invalid_item_name));
        focusView = mItemNameView;
        return -1;
    }

    /**
     * Checks Quantity and Rate valid input of old Purchase items
     */
    private boolean validateItemsQtyandRate(List<PurchaseItem> items) {
        // A fresh list on each pass drops rows collected by an earlier failed attempt.
        purchaseItems = new ArrayList<>();
        boolean anyInvalid = false;
        for (PurchaseItemViews itemViews : mItemViews) {
            if (itemViews.removed) continue;
            // validateQuantity sits before || cancel and getItemId always runs, so cost, quantity
            // and item are each checked and marked on every visible row, not only the first
            // failing field.
            boolean cancel = validateCost(itemViews.mCostView);
            cancel = validateQuantity(itemViews.mQuantityView) || cancel;
            int itemId = getItemId(itemViews.mItemView);
            cancel = cancel || (itemId == -1);
            // After the first bad row, later rows are still checked for their error marks but no
            // longer collected, so a failed pass leaves purchaseItems partial; callers save only
            // when this returns false.
            if (!cancel && !anyInvalid) {
                PurchaseItem purchaseItem = new PurchaseItem();
                purchaseItem.setItem(itemId);
                // The row's item is looked up among the stored items; an item not found there gets
                // -1.
                purchaseItem.setId(getPurchaseItemId(items, itemId));
                purchaseItem.setItemName(itemViews.mItemView.getText().toString());
                purchaseItem.setQuantity(Float.valueOf(itemViews.mQuantityView.getText().toString()));
                purchaseItem.setRate(Float.valueOf(itemViews.mCostView.getText().toString()));
                purchaseItems.add(purchaseItem);
            } else {
                anyInvalid = true;
            }
        }
        return anyInvalid;
    }

    /**
     * Get Purchase Item's id from list of PurchaseItem
     */
    private int getPurchaseItemId(List<PurchaseItem> items, int itemId) {
        // The first purchase item with this item id wins, so two stored lines for the same item
        // would both get the first one's id.
        for (PurchaseItem purchaseItem : items) {
            if (purchaseItem.getItem() == itemId) {
                return purchaseItem.getId();
            }
        }
        return -1;
    }

    /**
     * Checks Quantity and Rate valid input
     */
    private boolean validateItems() {
        // Same checks and collection rule as validateItemsQtyandRate, but the purchase items get
        // no id.
        purchaseItems = new ArrayList<>();
        boolean anyInvalid = false;
        for (PurchaseItemViews itemViews : mItemViews) {
            if (itemViews.removed) continue;
            boolean cancel = validateCost(itemViews.mCostView);
            cancel = validateQuantity(itemViews.mQuantityView) || cancel;
            int itemId = getItemId(itemViews.mItemView);
            cancel = cancel || (itemId == -1);
            if (!cancel && !anyInvalid) {
                PurchaseItem purchaseItem = new PurchaseItem();
                purchaseItem.setItem(itemId);
                purchaseItem.setItemName(itemViews.mItemView.getText().toString());
                purchaseItem.setQuantity(Float.valueOf(itemViews.mQuantityView.getText().toString()));
                purchaseItem.setRate(Float.valueOf(itemViews.mCostView.getText().toString()));
                purchaseItems.add(purchaseItem);
            } else {
                anyInvalid = true;
            }
        }
        return anyInvalid;
    }

    @Override
    public void purchaseCreatedSuccessfully() {
        // Closes the form once PurchaseManager reports the purchase was created; the update
        // callback does the same.
        finish();
    }

    @Override
    public void purchaseListChanged(List<Purchase> list) {

    }

    @Override
    public void purchaseUpdatedSuccessfully() {
        finish();
    }

    @Override
    public void itemListChanged(List<Item> list) {
        // The item list has arrived, so every row's drop down is rebuilt with the loaded names.
        setUpItemDropDown();
    }

    /**
     * Class to make it comfortable to handle view(s)
     */
    public class PurchaseItemViews {
        /**
         * Holds the widgets of one inflated row together with its removal state.
         */
        public final AutoCompleteTextView mItemView;
        public final TextView mQuantityView;
        private final TextView mCostView;
        public final ImageButton itemRemoveButton;
        public View parentView;
        /**
         * Set by the remove button; the row stays in mItemViews but is hidden, and validation
         * skips it.
         */
        public boolean removed = false;

        PurchaseItemViews(View v, PurchaseItem purchaseItem) {
            mItemView = (AutoCompleteTextView) v.findViewById(R.id.item);
            mQuantityView = (TextView) v.findViewById(R.id.quantity);
            mCostView = (TextView) v.findViewById(R.id.cost);
            itemRemoveButton = (ImageButton) v.findViewById(R.id.remove_item_button);

            this.parentView = v;
            // setupViews runs before setListener, filling the fields and locking the item name.
            setupViews(purchaseItem);

            // Set up listener(s).
            setListener();
        }

        PurchaseItemViews(View v) {
            mItemView = (AutoCompleteTextView) v.findViewById(R.id.item);
            mQuantityView = (TextView) v.findViewById(R.id.quantity);
            mCostView = (TextView) v.findViewById(R.id.cost);
            itemRemoveButton = (ImageButton) v.findViewById(R.id.remove_item_button);

            this.parentView = v;
            // Set up listener(s).
            setListener();
        }

        private void setupViews(PurchaseItem purchaseItem) {
            mItemView.setText(String.valueOf(purchaseItem.getItemName()));
            mItemView.setEnabled(false);
            // String.valueOf shows a float quantity such as 3 as 3.0 and 2.5 as 2.5.
            mQuantityView.setText(String.valueOf(purchaseItem.getQuantity()));
            mCostView.setText(String.valueOf(purchaseItem.getRate()));
        }

        private void setListener() {
            itemRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is only marked and hidden, not taken out of mItemViews or the
                    // layout.
                    removed = true;
                    parentView.setVisibility(View.GONE);
                }
            });
        }
    }
}
