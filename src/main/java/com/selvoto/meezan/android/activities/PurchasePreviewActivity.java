/*
 * Shows a read-only summary of the purchase PurchaseManager currently stores and lets the user
 * confirm it. setUpViews rebuilds the item table from scratch: a header row, one row per item with
 * its line total, and a totals row, with each item's quantity and amount added into running fields
 * along the way. A purchase with a nonzero id puts the screen in update mode, where the button
 * either sends an update or, if the purchase is not marked as edited, reopens PurchaseActivity to
 * edit it; otherwise the button asks PurchaseManager to create the purchase. Leaving by the back
 * key or any action bar item clears the stored purchase.
 */
package com.selvoto.meezan.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.models.Purchase;
import com.selvoto.meezan.android.models.PurchaseItem;
import com.selvoto.meezan.android.utilities.PurchaseManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PurchasePreviewActivity extends AppCompatActivity implements PurchaseManager.PurchaseListener {

    // UI references.
    private TextView mVendorView, mDateView, mBillDateView, mIdView, mInstruction;
    private TextView mInvNumberView;
    private Button mCreatePurchaseButton;
    private LinearLayout purchaseItemsParentView, mIdParentView;
    /**
     * Item rows only; the header and totals rows are not added here.
     */
    private Collection<PurchaseItemViews> mItemViews;
    /**
     * Both are set from the stored purchase in setUpViews; editedPurchase matters only when
     * updatingPurchase is true.
     */
    private boolean updatingPurchase = false, editedPurchase;
    /**
     * Running sums filled by addPurchaseItem and read by addPurchaseItemTotal; they must be zero
     * before each rebuild.
     */
    private Float totalQuantity = 0.0f, grandTotal = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_preview);

        initViews();
        setupActionBar();
        setUpViews();
        // setListeners comes last because it reads the mode flags that setUpViews sets.
        setListeners();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The sums are reset because addPurchaseItem adds onto them; without this, a new intent
        // would show totals covering both lists.
        totalQuantity = 0.0f;
        grandTotal = 0.0f;
        setUpViews();
        setListeners();
    }

    @Override
    public void onBackPressed() {
        // Clears the stored purchase after the default back handling.
        super.onBackPressed();

        // clear purchase data from storage
        PurchaseManager.getInstance(this).setStoredPurchase(null);
    }

    /**
     * Selecting any menu item, the Up button included, clears the stored purchase before the
     * default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // clear purchase data from storage
        PurchaseManager.getInstance(this).setStoredPurchase(null);

        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        //Initialize view elements
        purchaseItemsParentView = (LinearLayout) findViewById(R.id.purchase_items_parent_view);
        mCreatePurchaseButton = (Button) findViewById(R.id.create_purchase_button);

        mVendorView = (TextView) findViewById(R.id.vendor_view);
        mDateView = (TextView) findViewById(R.id.date_view);
        mBillDateView = (TextView) findViewById(R.id.bill_date_view);
        mInvNumberView = (TextView) findViewById(R.id.inv_number_view);

        mIdView = (TextView) findViewById(R.id.id_view);
        mIdParentView = (LinearLayout) findViewById(R.id.id_parent);
        mInstruction = (TextView) findViewById(R.id.purchase_preview_instruction);

        mItemViews = new ArrayList<>();
    }

    /**
     * Three cases: a new purchase is created, an edited existing purchase is updated, and an
     * existing purchase not marked as edited opens PurchaseActivity, which loads the same stored
     * purchase for editing.
     */
    private void setListeners() {
        //setup listeners
        if (updatingPurchase) {
            if (editedPurchase) {
                mCreatePurchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updatePurchase();
                    }
                });
            } else {
                mCreatePurchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PurchasePreviewActivity.this, PurchaseActivity.class);
                        startActivity(intent);
                    }
                });
            }
        } else {
            mCreatePurchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createPurchase();
                }
            });
        }
    }

    private void createPurchase() {
        // PurchaseManager works from the purchase it stores; this activity is passed as the
        // listener that receives the finish callbacks.
        PurchaseManager.getInstance(this).createPurchase(this);
    }

    private void updatePurchase() {
        PurchaseManager.getInstance(this).updatePurchase(this);
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setUpViews() {
        // Every row, header and totals included, is removed before the rebuild, so a call from
        // onNewIntent does not stack rows.
        purchaseItemsParentView.removeAllViews();
        addPurchaseItemHeader();

        PurchaseManager pm = PurchaseManager.getInstance(this);
        Purchase mPurchase = pm.getStoredPurchase();

        if (mPurchase == null) {
            // With nothing to preview the screen closes, and the return keeps the code below from
            // reading a null purchase.
            finish();
            return;
        }

        // An id of 0 marks a purchase not yet saved; any other id shows the id row and switches to
        // update mode.
        if (mPurchase.getId() != 0) {
            updatingPurchase = true;
            mIdParentView.setVisibility(View.VISIBLE);
            mIdView.setText(String.valueOf(mPurchase.getId()));
            if (pm.isEditedPurchase()) {
                editedPurchase = true;
                mCreatePurchaseButton.setText(getResources().getString(R.string.action_update_purchase));
                mInstruction.setVisibility(View.VISIBLE);
            } else {
                editedPurchase = false;
                mCreatePurchaseButton.setText(getResources().getString(R.string.action_edit_purchase));
                mInstruction.setVisibility(View.GONE);
            }
        }
        mVendorView.setText(mPurchase.getVendor());
        mDateView.setText(mPurchase.getDate());
        mBillDateView.setText(mPurchase.getBillDate());
        mInvNumberView.setText(mPurchase.getInvoiceNo());

        // Each addPurchaseItem adds to the sums, so the totals row has to come after the loop.
        for (PurchaseItem item : mPurchase.getItems()) {
            addPurchaseItem(item);
        }

        addPurchaseItemTotal();
    }

    private void addPurchaseItem(PurchaseItem item) {
        View purchaseItemView = LayoutInflater.from(this).inflate(R.layout.inc_purchace_preview_item, null);
        PurchaseItemViews itemViews = new PurchaseItemViews(purchaseItemView);

        // The line total is quantity times rate: quantity 2.5 at rate 40 gives 100, shown as
        // 2.500, 40.00 and 100.00.
        Float total = item.getQuantity() * item.getRate();
        grandTotal += total;
        totalQuantity += item.getQuantity();

        itemViews.mItemView.setText(item.getItemName());
        itemViews.mQuantityView.setText(String.format("%.3f", item.getQuantity()));
        itemViews.mCostView.setText(String.format("%.2f", item.getRate()));
        itemViews.mTotalView.setText(String.format("%.2f", total));

        mItemViews.add(itemViews);
        purchaseItemsParentView.addView(purchaseItemView);
    }

    /**
     * Add Purchase item header view at the top of the list
     */
    private void addPurchaseItemHeader() {
        // The header keeps the layout's own texts and only darkens their colour; it is not kept in
        // mItemViews.
        View purchaseItemView = LayoutInflater.from(this).inflate(R.layout.inc_purchace_preview_item, null);
        PurchaseItemViews itemViews = new PurchaseItemViews(purchaseItemView);

        itemViews.mItemView.setTextColor(getResources().getColor(R.color.font_color_dark));
        itemViews.mQuantityView.setTextColor(getResources().getColor(R.color.font_color_dark));
        itemViews.mTotalView.setTextColor(getResources().getColor(R.color.font_color_dark));
        itemViews.mCostView.setTextColor(getResources().getColor(R.color.font_color_dark));

        purchaseItemsParentView.addView(purchaseItemView);
    }

    /**
     * Add Purchase item Total view at end of the activity
     */
    private void addPurchaseItemTotal() {
        View purchaseItemView = LayoutInflater.from(this).inflate(R.layout.inc_purchace_preview_item, null);
        PurchaseItemViews itemViews = new PurchaseItemViews(purchaseItemView);

        itemViews.mItemView.setText("Total   ");
        itemViews.mItemView.setGravity(Gravity.RIGHT);
        // The summed quantity is shown with two decimals, not the three used per item; the rate
        // cell is blank and the label is right-aligned.
        itemViews.mQuantityView.setText(String.format("%.2f", totalQuantity));
        itemViews.mCostView.setText("");
        itemViews.mTotalView.setText(String.format("%.2f", grandTotal));

        itemViews.mItemView.setTextColor(getResources().getColor(R.color.font_color_dark));
        itemViews.mQuantityView.setTextColor(getResources().getColor(R.color.font_color_dark));
        itemViews.mTotalView.setTextColor(getResources().getColor(R.color.font_color_dark));

        purchaseItemsParentView.addView(purchaseItemView);
    }

    @Override
    public void purchaseCreatedSuccessfully() {
        // Closes the preview once PurchaseManager reports the create or update finished.
        finish();
    }

    @Override
    public void purchaseListChanged(List<Purchase> list) {

    }

    @Override
    public void purchaseUpdatedSuccessfully() {
        finish();
    }

    /**
     * Class to make it comfortable to handle view(s)
     */
    public class PurchaseItemViews {
        /**
         * Holds the four text cells of one preview row, used alike for header, item and totals
         * rows.
         */
        public final TextView mItemView;
        public final TextView mQuantityView;
        public final TextView mCostView;
        private final TextView mTotalView;
        public View parentView;

        PurchaseItemViews(View v) {
            mItemView = (TextView) v.findViewById(R.id.item);
            mQuantityView = (TextView) v.findViewById(R.id.quantity);
            mCostView = (TextView) v.findViewById(R.id.cost);
            mTotalView = (TextView) v.findViewById(R.id.total);

            this.parentView = v;
        }
    }
}
