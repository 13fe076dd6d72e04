/*
 * Shows a list of purchases in a RecyclerView, with one purchase_list_item row per purchase plus
 * one blank row at the end. The constructor resolves the theme's selectable background and reads
 * the user's currency. onCreateViewHolder applies that background to each row. onBindViewHolder
 * fills in the vendor, total and currency, plus a details line built from a template using the
 * purchase date and a reformatted creation time. Tapping a row passes the purchase to
 * PurchaseManager and opens PurchasePreviewActivity; setmValues and setCurrency replace the shared
 * state but leave refreshing the rows to the caller.
 */
package com.selvoto.meezan.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.activities.PurchasePreviewActivity;
import com.selvoto.meezan.android.models.Purchase;
import com.selvoto.meezan.android.utilities.PurchaseManager;
import com.selvoto.meezan.android.utilities.SharedPreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PurchasesRecyclerViewAdapter extends RecyclerView.Adapter<PurchasesRecyclerViewAdapter.ViewHolder> {

    private List<Purchase> mValues;
    /**
     * Reused holder for the theme attribute lookup in the constructor; only its resourceId is kept
     * afterwards.
     */
    private final TypedValue mTypedValue = new TypedValue();
    /**
     * Resource id of the theme's selectableItemBackground, set on every inflated row so taps show
     * touch feedback.
     */
    private int mBackground;
    /**
     * Currency label shown beside each total, read from the user's preferences at construction and
     * replaceable through setCurrency.
     */
    private String currency;
    /**
     * Kept for row clicks, which use it to reach PurchaseManager and to start the preview
     * activity.
     */
    private final Context context;



    /**
     * Valid only for positions below the list size, so the blank trailing row has no value here.
     */
    public String getValueAt(int position)
    {
        return mValues.get(position).getVendor();
    }

    public PurchasesRecyclerViewAdapter(Context context, List<Purchase> purchases) {
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        mValues = purchases;
        currency = SharedPreferenceManager.getInstance(context).getUserCurrency();
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.purchase_list_item, parent, false);
        view.setBackgroundResource(mBackground);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PurchasesRecyclerViewAdapter.ViewHolder holder, final int position) {
        // Positions below the list size are real purchases, and the one extra position counted by
        // getItemCount is the blank trailing row.
        if (position < mValues.size()) {
            // Make views visible and bind data to views
            {
                final TextView textViews[] = {
                        holder.mItemTextView, holder.mTotalTextView,
                        holder.mPurchaseDetails,
                        holder.mCurrencyView };
                // Holders are recycled, so a holder last used for the blank row arrives with its
                // views INVISIBLE and must be made visible again.
                for (TextView textView : textViews)
                    textView.setVisibility(View.VISIBLE);
                final Purchase purchase = mValues.get(position);
                // Vendor and date are joined with no separator between them.
                holder.mBoundString = purchase.getVendor() + purchase.getDate();
                holder.mItemTextView.setText(purchase.getVendor());
                holder.mTotalTextView.setText(String.valueOf(purchase.getTotalAmount()));
                // The template holds date and time placeholders, and each replace swaps every
                // occurrence of one placeholder for its value.
                String details = Constants.PURCHASE_DETAILS_MESSAGE;
                details = details.replace(Constants.PURCHASE_DATE, purchase.getDate());
                Date storeDate;
                // Fallback kept when the creation time cannot be parsed, so the details line
                // always has a time.
                String dateStr = "00:00";
                try {
                    // The creation value is read as hour (k, 1 to 24), minutes and seconds, then
                    // day/month/year, and shown on a 12-hour clock; for example, a time part of
                    // 14:05:00 becomes 2:05 followed by the default locale's PM marker.
                    storeDate = new SimpleDateFormat("k:mm:ss dd/MM/yyyy").
                            parse(purchase.getCreated());
                    SimpleDateFormat date = new SimpleDateFormat("h:mm a");
                    dateStr = date.format(storeDate);

                } catch (ParseException e) {
                    // A parse failure only logs the stack trace, and dateStr keeps its fallback.
                    e.printStackTrace();
                }
                details = details.replace(Constants.PURCHASE_TIME, dateStr);
                holder.mPurchaseDetails.setText(details);
                holder.mCurrencyView.setText(currency);

                // Each bind installs a new listener that captures this purchase, replacing
                // whatever listener the recycled holder carried.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The intent below carries no extras; the purchase is handed to
                        // PurchaseManager just before the activity starts.
                        PurchaseManager.getInstance(context)
                                .storePurchase(purchase, null, false);
                        Intent intent = new Intent(context, PurchasePreviewActivity.class);
                        context.startActivity(intent);
                    }
                });
            }
        } else {
            // Trailing placeholder row: clear the bound string and click, and hide the views
            {
                // Clearing the bound string and the listener stops a recycled holder from acting
                // as the purchase it showed before.
                holder.mBoundString = "";
                holder.mView.setOnClickListener(null);
                final TextView textViews[] = {
                        holder.mItemTextView, holder.mTotalTextView,
                        holder.mPurchaseDetails,
                        holder.mCurrencyView };
                // INVISIBLE rather than GONE keeps each view's space in the row layout, so hiding
                // them does not collapse the blank row.
                for (TextView textView : textViews)
                    textView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows at all, while an empty list gives only the blank row; for
        // example, 3 purchases give 4 rows, with position 3 blank.
        if (mValues == null)
            return 0;
        return mValues.size() + 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mItemTextView;
        public final TextView mTotalTextView;
        public final TextView mPurchaseDetails;
        public String mBoundString;
        /**
         * Private, but onBindViewHolder can still read it because the holder is nested in the
         * adapter.
         */
        private final TextView mCurrencyView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mItemTextView = (TextView) view.findViewById(R.id.item_view);
            mTotalTextView = (TextView) view.findViewById(R.id.amount_view);
            mPurchaseDetails = (TextView) view.findViewById(R.id.purchase_details);
            mCurrencyView = (TextView) view.findViewById(R.id.currency_view);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItemTextView.getText();
        }
    }

    /**
     * Swaps the backing list without notifying the RecyclerView, so the caller must trigger a
     * notify for the rows to change.
     */
    public void setmValues(List<Purchase> mValues) {
        this.mValues = mValues;
    }

    /**
     * Affects only rows bound after the call; rows on screen keep the old currency until they are
     * rebound.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
