/*
 * Shows a sales report's items in a RecyclerView, with one report_items_list_item row per entry
 * and no extra trailing row. Each row shows the item name with its id in brackets, the total
 * amount, and a details line built by filling the quantity, rate, unit and currency placeholders
 * of a template. The currency comes only from setCurrency, so it must be set before rows are
 * bound. setmValues swaps the list without notifying the view.
 */
package com.selvoto.meezan.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.models.SaleItems;

import java.util.List;

public class SalesItemsRecyclerViewAdapter extends RecyclerView.Adapter<SalesItemsRecyclerViewAdapter.ViewHolder>  {

    private List<SaleItems> mValues;
    private final TypedValue mTypedValue = new TypedValue();
    /**
     * Resource id of the theme's selectableItemBackground, applied to every inflated row.
     */
    private int mBackground;
    /**
     * Not set by the constructor, so it stays null until setCurrency is called.
     */
    private String currency;

    /**
     * The position must be below the list size, since every position is a real entry here.
     */
    public String getValueAt(int position)
    {
        return mValues.get(position).getName();
    }

    public SalesItemsRecyclerViewAdapter(Context context, List<SaleItems> salesItems) {
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        mValues = salesItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.report_items_list_item, parent, false);
        view.setBackgroundResource(mBackground);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SalesItemsRecyclerViewAdapter.ViewHolder holder, final int position) {
            // Bind data to views
            {
                // The bound string holds only the name, without the bracketed id shown in the row.
                holder.mBoundString = mValues.get(position).getName();
                // For example, an item named "Rice" with id 12 shows as "Rice [12]".
                holder.mItemTextView.setText(mValues.get(position).getName() + " [" + mValues.get(position).getId() + "]");
                holder.mTotalTextView.setText(String.valueOf(mValues.get(position).getTotalAmount()));
                String details = Constants.SALES_ITEM_DETAILS_MESSAGE;
                // Each replace fills every occurrence of one placeholder, and String.valueOf turns
                // the quantity, rate and unit into text.
                details = details.replace(Constants.SALES_ITEM_QUANTITY,
                        String.valueOf(mValues.get(position).getSaleQuantity()));
                details = details.replace(Constants.SALES_ITEM_RATE, String.valueOf(mValues.get(position).getPrice()));
                details = details.replace(Constants.SALES_ITEM_UNIT, String.valueOf(mValues.get(position).getUnit()));
                // A null currency makes this replace throw NullPointerException, so setCurrency
                // must be called before the first bind.
                details = details.replace(Constants.SALES_ITEM_CURRENCY, currency);
                holder.mSalesItemDetails.setText(details);

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, and otherwise there is exactly one row per entry, unlike
        // the purchases and items lists, which add a blank trailing row.
        if (mValues == null)
            return 0;
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mItemTextView;
        public final TextView mTotalTextView;
        public final TextView mSalesItemDetails;
        public String mBoundString;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mItemTextView = (TextView) view.findViewById(R.id.item_name);
            mTotalTextView = (TextView) view.findViewById(R.id.amount_view);
            mSalesItemDetails = (TextView) view.findViewById(R.id.sales_item_details);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItemTextView.getText();
        }
    }

    /**
     * Replaces the list without notifying the RecyclerView, so callers must trigger a notify for
     * the change to show.
     */
    public void setmValues(List<SaleItems> mValues) {
        this.mValues = mValues;
    }

    /**
     * Must be called before binding, and rows already on screen keep their old currency text until
     * they are rebound.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
