/*
 * Shows the item list as editable prices and sends the changed prices to the server. When its view
 * is created, the fragment registers with ItemsManager. Each itemListChanged call copies every
 * Item into a PriceListItem whose updatedPrice starts equal to its price and whose priceChanged
 * flag is false, then hands that list to the inner adapter. Typing in a price field updates that
 * row through a shared TextWatcher and a focus listener, and the floating button is shown while
 * any row is flagged. Pressing the button posts the flagged rows through RetrofitManager; on
 * success ItemsManager reloads the list, which rebuilds every row.
 */
package com.selvoto.meezan.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.activities.MainActivity;
import com.selvoto.meezan.android.models.Item;
import com.selvoto.meezan.android.utilities.ItemsManager;
import com.selvoto.meezan.android.utilities.ProgressDialogManager;
import com.selvoto.meezan.android.utilities.SharedPreferenceManager;
import com.selvoto.meezan.android.webservice.RetrofitManager;
import com.selvoto.meezan.android.webservice.responsemodel.ItemsResponseModel;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PriceListFragment extends Fragment  implements ItemsManager.ItemListChanged {

    public static final int PRICE_LIST_UPDATE_STATE = 2;
    public static final int PRICE_LIST_SAVE_STATE = 1;
    private MainActivity activity;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private ItemPriceRecyclerViewAdapter adapter;
    private LinearLayout emptyView;

    public PriceListFragment(){
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host is not a MainActivity. The title, the
        // managers and the dialogs all use this reference, so it must be set before onCreateView
        // runs.
        activity = (MainActivity)getActivity();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final CoordinatorLayout cl = (CoordinatorLayout) inflater.inflate(R.layout.fragment_items_price_list, container, false);
        // This must run first, because the listener, swipe and recycler setup calls below read the
        // view fields it assigns.
        initViews(cl);
        setupActionBarTitle();
        setupListeners();
        handleSwipeToRefreshLayout(cl);

        setupRecyclerView();

        // Registration comes before the refresh request so that a list delivered as a result of
        // that request reaches itemListChanged.
        ItemsManager.getInstance(activity).addItemsListChangedListeners(this);
        ItemsManager.getInstance(activity).refreshItemListIfEmpty();

        if(adapter.getItemCount() <= 1){
            // <= 1 because the adapter always adds one blank row after the items.
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }else{
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        return cl;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops ItemsManager from calling itemListChanged against views of a
        // destroyed layout. The adapter itself stays in its field for the next onCreateView.
        ItemsManager.getInstance(activity).removeItemsListChangedListener(this);
    }

    private void setupListeners() {

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                saveUpdatedItems();
            }
        });

    }

    private void handleSwipeToRefreshLayout(CoordinatorLayout cl) {
        swipeRefreshLayout.setNestedScrollingEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared at once. The reloaded data arrives later through
                // itemListChanged, not through this listener.
                swipeRefreshLayout.setRefreshing(false);
                ItemsManager.getInstance(activity).refreshItemList();
            }
        });
    }

    private void initViews(CoordinatorLayout cl) {
        swipeRefreshLayout = (SwipeRefreshLayout) cl.findViewById(R.id.swipe_refresh_layout);
        fab = (FloatingActionButton) cl.findViewById(R.id.fab);
        recyclerView = (RecyclerView) cl.findViewById(R.id.recyclerview);
        emptyView = (LinearLayout) cl.findViewById(R.id.empty_view);
    }

    @Override
    public void itemListChanged(List<Item> newList) {
        // Every row is replaced with a fresh copy, so any unsaved edits are dropped.
        // watcherPosition is reset to -1 so the shared watcher stops writing into a row index that
        // may no longer exist.
        adapter.setValues(getItemPriceModelList(newList));
        adapter.watcherPosition = -1;
        adapter.notifyDataSetChanged();

        // No freshly copied row is flagged as changed, so there is nothing to save until the user
        // edits again.
        fab.hide();

        // This tests newList itself rather than the adapter count, which would be one higher
        // because of the trailing blank row.
        if(newList == null || newList.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }else{
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

    }

    private void setupActionBarTitle() {
        activity.setActionBarTitle(Constants.PRICE);
    }

    /**
     * For example, an Item priced 12.5 becomes a row with price 12.5, updatedPrice 12.5 and
     * priceChanged false. A null list yields an empty list rather than null, so the adapter still
     * reports its single blank row.
     */
    private List<PriceListItem> getItemPriceModelList(List<Item> itemList){
        List<PriceListItem> priceListItems = new ArrayList<>();
        if(itemList != null){

            for(Item item : itemList){
                PriceListItem priceListItem = new PriceListItem();
                priceListItem.setId(item.getId());
                priceListItem.setPlu(item.getPlu());
                priceListItem.setName(item.getName());
                priceListItem.setUnit(item.getUnit());
                priceListItem.setPrice(item.getPrice());
                priceListItem.setUpdatedPrice(item.getPrice());
                priceListItem.setPriceChanged(false);
                priceListItems.add(priceListItem);
            }

        }
        return priceListItems;
    }

    private void setupRecyclerView() {


        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        // The adapter is built only once; if the view is created again, the existing adapter is
        // reused, and registering again refills its rows from a loaded list.
        if (adapter == null) {
            adapter = new ItemPriceRecyclerViewAdapter(activity, new ArrayList<PriceListItem>());
        }
        recyclerView.setAdapter(adapter);

    }

    /**
     * Builds Items that carry only an id and the new price, one for each row that is flagged as
     * changed and passes the value checks. For example, a row stored at 10.0 and edited to 12.0 is
     * sent as price 12.0. If no row qualifies, nothing is sent and no dialog appears.
     */
    public void saveUpdatedItems(){

        ArrayList<Item> updatedList = new ArrayList<>();
        for(PriceListItem priceListItem : adapter.mValues){
            if(priceListItem.isPriceChanged() && priceListItem.getUpdatedPrice() >= 0f && priceListItem.getUpdatedPrice() != priceListItem.getPrice()){
                Item item = new Item();
                item.setId(priceListItem.getId());
                item.setPrice(priceListItem.getUpdatedPrice());
                updatedList.add(item);
            }
        }

        if(updatedList.size() > 0)
            editItemList("Saving price change...", updatedList);



    }

    private void editItemList(String message, List<Item> itemList) {
        // The progress dialog is shown before the request starts, and both callbacks dismiss it
        // before doing anything else.
        ProgressDialogManager.getInstance(activity).setProgressMessage(message).show();

        RetrofitManager.getInstance(activity).editItemsPrice(itemList, new Callback<ItemsResponseModel>() {
            @Override
            public void success(ItemsResponseModel itemsResponseModel, Response response) {

                ProgressDialogManager.getInstance(activity).dismiss();

                // On success, refreshItemList reloads the data, and the resulting itemListChanged
                // call replaces the edited rows and hides the button. If the server reports
                // failure, its message is shown and the edits stay in place so they can be saved
                // again.
                if (RetrofitManager.isApiSuccessfull(itemsResponseModel)){
                    ItemsManager.getInstance(activity).refreshItemList();
                    new AlertDialog.Builder(activity)
                            .setTitle(Constants.HTTP_SUCCESS_TITLE)
                            .setMessage(itemsResponseModel.getMessage())
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create()
                            .show();
                }else{
                    new AlertDialog.Builder(activity)
                            .setTitle(Constants.HTTP_ERROR_TITLE)
                            .setMessage(itemsResponseModel.getMessage())
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create()
                            .show();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ProgressDialogManager.getInstance(activity).dismiss();

                // getResponse is null when no HTTP response was received, such as on a network
                // error. In that case the generic error dialog is shown. A 401 response is handed
                // to SharedPreferenceManager without showing any dialog.
                if(retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 401){
                    SharedPreferenceManager.getInstance(activity).invalidTokenDetected();
                }else{
                    new AlertDialog.Builder(activity)
                            .setTitle(Constants.HTTP_ERROR_TITLE)
                            .setMessage(Constants.HTTP_ERROR_MESSAGE)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create()
                            .show();
                }
            }
        });




    }

    /**
     * An Item that also carries edit state for one row. The constructor defaults of -1 and false
     * are overwritten by getItemPriceModelList. When focus is lost, an updatedPrice below zero is
     * treated as having no usable edit.
     */
    public static class PriceListItem extends Item{

        boolean priceChanged;
        Float updatedPrice;

        PriceListItem(){
            priceChanged = false;
            updatedPrice = -1f;
        }

        public boolean isPriceChanged() {
            return priceChanged;
        }

        public void setPriceChanged(boolean priceChanged) {
            this.priceChanged = priceChanged;
        }

        public Float getUpdatedPrice() {
            return updatedPrice;
        }

        public void setUpdatedPrice(Float updatedPrice) {
            this.updatedPrice = updatedPrice;
        }

    }

    /**
     * A non-static inner class, so it can reach the fragment's activity and fab fields.
     * getItemCount reports one position past mValues, and that last position is bound as a blank
     * row. A single TextWatcher is shared by all rows; watcherPosition names the row index it
     * writes to, with -1 meaning none.
     */
    public class ItemPriceRecyclerViewAdapter
            extends RecyclerView.Adapter<ItemPriceRecyclerViewAdapter.ViewHolder> {

        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        private List<PriceListItem> mValues;
        private String currency;
        private int watcherPosition = -1;

        public ItemPriceRecyclerViewAdapter(Context context, List<PriceListItem> items) {
            // The theme's selectableItemBackground is resolved to a resource id here and applied
            // to each row view in onCreateViewHolder, which gives rows touch feedback.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;

            mValues = items;

            // The currency is read once, so every row shows the same currency text for the
            // lifetime of this adapter.
            currency = SharedPreferenceManager.getInstance(context).getUserCurrency();
        }

        /**
         * This only swaps the list; the caller must call notifyDataSetChanged afterwards.
         */
        public void setValues(List<PriceListItem> valuesSet){
            this.mValues = valuesSet;
        }

        public PriceListItem getValueAt(int position){
            return mValues.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.items_price_list_item, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Positions below the list size are items. Position mValues.size() is the trailing
            // blank row.
            if (position < mValues.size()){
                // A field that kept the shared watcher, as after a reload reset watcherPosition,
                // must not write the text bound here into the row being edited.
                holder.mPriceTextView.removeTextChangedListener(textWatcher);
                holder.mItemTextView.setVisibility(View.VISIBLE);
                holder.mPriceTextView.setVisibility(View.VISIBLE);
                holder.mPluTextView.setVisibility(View.VISIBLE);
                holder.mPluNumTextView.setVisibility(View.VISIBLE);
                holder.mCurrenyTextView.setVisibility(View.VISIBLE);

                holder.mBoundString = mValues.get(position).getName();
                holder.mItemTextView.setText(mValues.get(position).getName());

                holder.mPluTextView.setText(String.valueOf(mValues.get(position).getPlu()));

                // The tag stores the row index on the field itself, and the focus listener reads
                // it back from the view it receives.
                holder.mPriceTextView.setTag(position);

                holder.mCurrenyTextView.setText(currency);

                // Flagged rows show their edited price in the selected colour. Other rows show the
                // stored price. The %.2f format turns 12.5 into "12.50" in the default locale.
                if(mValues.get(position).isPriceChanged()){
                    holder.mPriceTextView.setText(String.format("%.2f", mValues.get(position).getUpdatedPrice()));
                    holder.mPriceTextView.setTextColor(activity.getResources().getColor(R.color.selected_blue));
                }else{
                    holder.mPriceTextView.setText(String.format("%.2f", mValues.get(position).getPrice()));
                    holder.mPriceTextView.setTextColor(activity.getResources().getColor(R.color.font_color_dark));
                }



                holder.mPriceTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        int priceTextPos = (Integer) v.getTag();

                        Float itemSetPrice = 0f;

                        // The field is cleared before the watcher is attached, so the clearing is
                        // not recorded as an edit. After that, each keystroke goes through
                        // onTextChanged for this row.
                        if(hasFocus){
                            ((TextView)v).setText("");
                            ((TextView)v).setTextColor(activity.getResources().getColor(R.color.selected_blue));

                            holder.mPriceTextView.addTextChangedListener(textWatcher);
                            watcherPosition = priceTextPos;

                        }else if(watcherPosition != -1){

                            // The watcher is detached and watcherPosition is cleared before the
                            // text is reformatted below, so that reformatting does not go back
                            // through onTextChanged.
                            holder.mPriceTextView.removeTextChangedListener(textWatcher);
                            watcherPosition = -1;

                            try{
                                itemSetPrice = Float.valueOf(((TextView)v).getText().toString());

                            }catch (NumberFormatException e){
                                // Empty or unparsable text counts as 0, which never qualifies as a
                                // new price.
                                itemSetPrice = 0f;
                            }


                            // Example: stored 10.00 and typed "12" gives updatedPrice 12.0, shown
                            // as "12.00" in blue. Typed "" has already been unflagged by the
                            // watcher with updatedPrice 0, so the final branch shows 10.00 in the
                            // dark colour.
                            if(itemSetPrice > 0f && itemSetPrice.compareTo(mValues.get(priceTextPos).getPrice()) != 0){
                                mValues.get(priceTextPos).setUpdatedPrice(itemSetPrice);
                                mValues.get(priceTextPos).setPriceChanged(true);
                                ((TextView)v).setText(String.format("%.2f", mValues.get(priceTextPos).getUpdatedPrice()));
                                ((TextView)v).setTextColor(activity.getResources().getColor(R.color.selected_blue));
                            }else if(mValues.get(priceTextPos).isPriceChanged()){

                                if(mValues.get(priceTextPos).getUpdatedPrice() >= 0f){
                                    ((TextView)v).setText(String.format("%.2f", mValues.get(priceTextPos).getUpdatedPrice()));
                                    ((TextView)v).setTextColor(activity.getResources().getColor(R.color.selected_blue));
                                }else{
                                    mValues.get(priceTextPos).setPriceChanged(false);
                                    ((TextView)v).setText(String.format("%.2f", mValues.get(priceTextPos).getPrice()));
                                    ((TextView)v).setTextColor(activity.getResources().getColor(R.color.font_color_dark));
                                }

                            }else{
                                ((TextView)v).setText(String.format("%.2f", mValues.get(priceTextPos).getPrice()));
                                ((TextView)v).setTextColor(activity.getResources().getColor(R.color.font_color_dark));
                            }


                        }

                    }
                });

                holder.mPriceTextView.setEnabled(true);
            }else {
                holder.mBoundString = "";
                // INVISIBLE rather than GONE, so the blank row keeps its layout height.
                holder.mItemTextView.setVisibility(View.INVISIBLE);
                holder.mPriceTextView.setVisibility(View.INVISIBLE);
                holder.mPluTextView.setVisibility(View.INVISIBLE);
                holder.mPluNumTextView.setVisibility(View.INVISIBLE);
                holder.mCurrenyTextView.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows, with no blank row either.
            if(mValues == null) return 0;
            return mValues.size() + 1;
        }

        /**
         * Each change is parsed, and unparsable text counts as 0. A positive value that differs
         * from the stored price is recorded and flagged; anything else unflags the row and sets
         * updatedPrice to 0. Example: with a stored price of 5.0, typing "5" leaves the row
         * unflagged, and typing "5.5" flags it with 5.5 so the button appears.
         */
        private TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(watcherPosition >= 0){

                    Float value = 0f;

                    try{
                        value = Float.valueOf(s.toString());
                    }catch (NumberFormatException e){
                        value = Float.valueOf("0");
                    }

                    if(value > 0 && !value.equals(mValues.get(watcherPosition).getPrice())){
                        mValues.get(watcherPosition).setUpdatedPrice(value);
                        mValues.get(watcherPosition).setPriceChanged(true);
                    }else{
                        mValues.get(watcherPosition).setUpdatedPrice(Float.valueOf("0"));
                        mValues.get(watcherPosition).setPriceChanged(false);
                    }

                    // Button visibility depends on every row, not just this one, so another
                    // flagged row keeps the button showing.
                    if(isThereAnyPriceChangeToSave()){
                        fab.show();
                    }else{
                        fab.hide();
                    }


                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        /**
         * Returns true at the first flagged row. A null list counts as nothing to save.
         */
        public boolean isThereAnyPriceChangeToSave(){
            if(mValues != null){
                for(PriceListItem priceListItem : mValues){
                    if(priceListItem.isPriceChanged()) return true;
                }
            }
            return false;
        }

        /**
         * Looks up the row's views once. mPluNumTextView only has its visibility toggled, never
         * its text. mBoundString holds the item name, or "" for the blank row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mItemTextView;
            public final EditText mPriceTextView;
            private final TextView mPluTextView;
            private final TextView mPluNumTextView;
            private final TextView mCurrenyTextView;
            public String mBoundString;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mItemTextView = (TextView) view.findViewById(R.id.item_view);
                mPriceTextView = (EditText) view.findViewById(R.id.price_view);
                mPluTextView = (TextView) view.findViewById(R.id.plu_view);
                mPluNumTextView = (TextView) view.findViewById(R.id.plu_string);
                mCurrenyTextView = (TextView) view.findViewById(R.id.currency_view);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mItemTextView.getText();
            }
        }
    }
}
