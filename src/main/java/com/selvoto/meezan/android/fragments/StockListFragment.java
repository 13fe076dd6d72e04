/*
 * Shows each item's stock in an editable list, lets the user filter rows by the sign of their
 * stock, and sends edited counts to a web service. The fragment registers with ItemsManager as a
 * list listener; each list it receives is wrapped into StockListItem rows, kept whole in itemList
 * and passed through applyFilter to the adapter. Focusing a stock field attaches the adapter's
 * single shared text watcher, which records the typed value on that row and shows or hides the
 * save button. Saving collects changed rows from the full list and posts them with Retrofit. A
 * successful save reloads the item list.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class StockListFragment extends Fragment implements ItemsManager.ItemListChanged{

    private MainActivity activity;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ItemStockRecyclerViewAdapter adapter;
    private LinearLayout emptyView;
    /**
     * Full, unfiltered rows from the last received list; it is null until itemListChanged first
     * runs. The adapter holds either this same list or a new list of the same row objects, so
     * edits made through the adapter show up here when saving.
     */
    private List<StockListItem> itemList;
    private CheckBox mPositiveCheckbox, mZeroCheckbox, mNegativeCheckbox;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter and the network callbacks use it for resources and dialogs.
        activity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CoordinatorLayout view = (CoordinatorLayout) inflater.inflate(R.layout.fragment_items_stock_list, container, false);

        initViews(view);
        setupActionBarTitle();
        setupRecyclerView();
        setupListeners();
        handleSwipeToRefreshLayout(view);

        // The listener is registered before the refresh is asked for, so it is already in place
        // when a list comes back.
        ItemsManager.getInstance(activity).addItemsListChangedListeners(this);
        ItemsManager.getInstance(activity).refreshItemListIfEmpty();

        // getItemCount adds one blank row, so a count of 1 means no real rows: an empty list gives
        // 0 + 1 = 1 and shows the empty view.
        if (adapter.getItemCount() <= 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops the manager from calling back into a fragment whose views are gone;
        // it pairs with the registration in onCreateView.
        ItemsManager.getInstance(activity).removeItemsListChangedListener(this);
    }

    private void initViews(CoordinatorLayout view){
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        mPositiveCheckbox = (CheckBox) view.findViewById(R.id.positive);
        mZeroCheckbox = (CheckBox) view.findViewById(R.id.zero);
        mNegativeCheckbox = (CheckBox) view.findViewById(R.id.negative);
    }

    private void setupListeners() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving runs only from the dialog's positive button; cancelling leaves every
                // pending edit in place.
                new AlertDialog.Builder(activity)
                        .setTitle(Constants.CONFIRM_TITLE)
                        .setMessage(Constants.CONFIRM_STOCK_UPDATE_MESSAGE)
                        .setCancelable(true)
                        .setPositiveButton(Constants.UPDATE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveUpdatedItems();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
            }

        });

        mPositiveCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The filter is always rebuilt from the full itemList, so rows hidden earlier come
                // back with their pending edits. watcherPosition is reset because row indices now
                // refer to a different list, and the shared watcher would otherwise write into the
                // wrong row.
                adapter.setValues(applyFilter(itemList));
                adapter.watcherPosition = -1;
                adapter.notifyDataSetChanged();
                // The button stays only while a shown row has a pending change.
                if(adapter.isThereAnyStockChangeToSave()) fab.show(); else fab.hide();
            }
        });

        mZeroCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                adapter.setValues(applyFilter(itemList));
                adapter.watcherPosition = -1;
                adapter.notifyDataSetChanged();
                if(adapter.isThereAnyStockChangeToSave()) fab.show(); else fab.hide();
            }
        });

        mNegativeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                adapter.setValues(applyFilter(itemList));
                adapter.watcherPosition = -1;
                adapter.notifyDataSetChanged();
                if(adapter.isThereAnyStockChangeToSave()) fab.show(); else fab.hide();
            }
        });

    }

    @Override
    public void itemListChanged(List<Item> itemsList) {
        // A new list replaces every row, so pending edits are dropped and nothing is left to save,
        // which is why the button is hidden.
        adapter.setValues(getItemStockModelList(itemsList));
        adapter.watcherPosition = -1;
        adapter.notifyDataSetChanged();
        fab.hide();

        // The check looks at the received list rather than the filtered one, so a filter that
        // hides every row still shows the list, with only its blank trailing row.
        if (itemsList == null || itemsList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setupActionBarTitle() {
        activity.setActionBarTitle(Constants.STOCK);
    }

    /**
     * Each row starts with updatedStock equal to its stock and no pending change. The full list is
     * kept in itemList before filtering.
     */
    private List<StockListItem> getItemStockModelList(List<Item> itemsList) {
        List<StockListItem> stockItemsList = new ArrayList<>();

        if (itemsList != null) {
            for (Item item : itemsList) {
                StockListItem stockListItem = new StockListItem();

                stockListItem.setId(item.getId());
                stockListItem.setPlu(item.getPlu());
                stockListItem.setName(item.getName());
                stockListItem.setUnit(item.getUnit());
                stockListItem.setPrice(item.getPrice());
                stockListItem.setStock(item.getStock());
                stockListItem.setUpdatedStock(item.getStock());
                stockListItem.setStockChanged(false);

                stockItemsList.add(stockListItem);
            }
        }

        itemList = stockItemsList;
        return applyFilter(stockItemsList);
    }

    /**
     * When all three boxes or none are checked, the given list instance itself is returned.
     * Otherwise a new list keeps the rows whose stock sign matches a checked box. For example,
     * with positive and zero checked, stocks 5 and 0 are kept and -2 is dropped. A null input
     * gives an empty list.
     */
    private List<StockListItem> applyFilter (List<StockListItem> itemsList) {
        List<StockListItem> stockItemsList = new ArrayList<>();

        if (itemsList != null) {
            if (mPositiveCheckbox.isChecked() && mZeroCheckbox.isChecked() && mNegativeCheckbox.isChecked()) {
                return itemsList;
            } else if(!mPositiveCheckbox.isChecked() && !mZeroCheckbox.isChecked() && !mNegativeCheckbox.isChecked()) {
                return itemsList;
            } else {
                for (StockListItem item : itemsList) {
                    if(item.getStock()>0 && mPositiveCheckbox.isChecked()){
                        stockItemsList.add(item);
                    } else if (item.getStock()==0 && mZeroCheckbox.isChecked()) {
                        stockItemsList.add(item);
                    } else if (item.getStock()<0 && mNegativeCheckbox.isChecked()) {
                        stockItemsList.add(item);
                    }
                }
            }
        }
        return  stockItemsList;
    }

    private void handleSwipeToRefreshLayout(CoordinatorLayout view) {
        swipeRefreshLayout.setNestedScrollingEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The indicator is switched off at once instead of staying on until the reload
                // ends.
                swipeRefreshLayout.setRefreshing(false);
                ItemsManager.getInstance(activity).refreshItemList();
            }
        });
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // An existing adapter is reused when the view is recreated; registering again refills its
        // rows from a loaded list.
        if (adapter == null) {
            // The adapter reads the theme and resources through the activity, so it is created
            // here, after onCreate has set activity.
            adapter = new ItemStockRecyclerViewAdapter(activity, new ArrayList<StockListItem>());
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows one row per entry in mValues plus one blank trailing row. It writes typed stock values
     * straight into those row objects.
     */
    public class ItemStockRecyclerViewAdapter
            extends RecyclerView.Adapter<ItemStockRecyclerViewAdapter.ViewHolder> {

        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        private List<StockListItem> mValues;
        /**
         * Index in mValues of the row whose field currently carries the shared watcher, or -1 when
         * no field does; the watcher ignores text changes while it is -1.
         */
        private int watcherPosition = -1;

        public ItemStockRecyclerViewAdapter(Context context, List<StockListItem> items) {
            // The theme's selectable background is resolved once, and its resource id is reused as
            // the background of every row view.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mValues = items;
        }

        public void setValues(List<StockListItem> values) {
            mValues = values;
        }

        public List<StockListItem> getValues() {
            return mValues;
        }

        public StockListItem getValueAt(int position) {
            return mValues.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.items_stock_list_item, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // A position equal to mValues.size() is the extra blank row added by getItemCount.
            if (position < mValues.size()) {
                // A field that kept the shared watcher, as after a filter switch or reload reset
                // watcherPosition, must not write the text bound here into the row being edited.
                holder.mStockTextView.removeTextChangedListener(textWatcher);
                holder.mItemTextView.setVisibility(View.VISIBLE);
                holder.mStockTextView.setVisibility(View.VISIBLE);
                holder.mPluTextView.setVisibility(View.VISIBLE);
                holder.mPluNumTextView.setVisibility(View.VISIBLE);

                holder.mBoundString = mValues.get(position).getName();
                holder.mItemTextView.setText(mValues.get(position).getName());
                holder.mPluTextView.setText(String.valueOf(mValues.get(position).getPlu()));

                // The focus listener reads the row index from the tag at event time, and the tag
                // is set again on every bind, so a recycled view reports its current row.
                holder.mStockTextView.setTag(position);
                if(mValues.get(position).isStockChanged()) {
                    // A row with a pending change shows the typed value in blue, and other rows
                    // show the stored stock. For example, 2.5 is shown as "2.500".
                    holder.mStockTextView.setText(String.format("%.3f", mValues.get(position).getUpdatedStock()));
                    holder.mStockTextView.setTextColor(activity.getResources().getColor(R.color.selected_blue));
                } else {
                    holder.mStockTextView.setText(String.format("%.3f", mValues.get(position).getStock()));
                    holder.mStockTextView.setTextColor(activity.getResources().getColor(R.color.font_color_dark));
                }

                // A new listener replaces the one from any earlier bind. The field is cleared
                // before the watcher is attached, so clearing it does not count as an edit.
                holder.mStockTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        int position = (int) v.getTag();
                        if(hasFocus) {
                            ((TextView) v).setText("");
                            ((TextView) v).setTextColor(activity.getResources().getColor(R.color.selected_blue));
                            holder.mStockTextView.addTextChangedListener(textWatcher);
                            watcherPosition = position;
                        } else {
                            // Nothing happens when no watcher is attached, for example after a
                            // filter switch reset watcherPosition while this field had focus.
                            if(watcherPosition!=-1) {
                                holder.mStockTextView.removeTextChangedListener(textWatcher);
                                watcherPosition = -1;
                                Float txtFieldStock;
                                try {
                                    // Empty or unparseable text counts as 0, which is not positive
                                    // and so never becomes a new stock value.
                                    txtFieldStock = Float.valueOf((((TextView) v).getText().toString()));
                                } catch (NumberFormatException e) {
                                    txtFieldStock = Float.valueOf("0");
                                }

                                // For example, with stock 4.0, typing 7 records 7.0 as a pending
                                // change and shows "7.000" in blue. Typing 4 or 0 falls through to
                                // the branches below.
                                if((txtFieldStock > 0) && (txtFieldStock.compareTo(mValues.get(position).getStock()) != 0)) {
                                    mValues.get(position).setUpdatedStock(txtFieldStock);
                                    mValues.get(position).setStockChanged(true);
                                    ((TextView) v).setText(String.format("%.3f", mValues.get(position).getUpdatedStock()));
                                    ((TextView) v).setTextColor(activity.getResources().getColor(R.color.selected_blue));
                                } else if (mValues.get(position).isStockChanged()) {
                                    if (mValues.get(position).getUpdatedStock() >= 0) {
                                        ((TextView) v).setText(String.format("%.3f", mValues.get(position).getUpdatedStock()));
                                        ((TextView) v).setTextColor(activity.getResources().getColor(R.color.selected_blue));
                                    } else {
                                        // A negative recorded value is not kept as a change, and
                                        // the row goes back to showing its stored stock.
                                        mValues.get(position).setStockChanged(false);
                                        ((TextView) v).setText(String.format("%.3f", mValues.get(position).getStock()));
                                        ((TextView) v).setTextColor(activity.getResources().getColor(R.color.font_color_dark));
                                    }
                                } else {
                                    ((TextView) v).setText(String.format("%.3f", mValues.get(position).getStock()));
                                    ((TextView) v).setTextColor(activity.getResources().getColor(R.color.font_color_dark));
                                }
                            }
                        }
                    }
                });

                holder.mStockTextView.setEnabled(true);

            } else {
                // Trailing extra row stays blank
                holder.mBoundString = "";
                // INVISIBLE, unlike GONE, keeps the blank row's height at the end of the list.
                holder.mItemTextView.setVisibility(View.INVISIBLE);
                holder.mStockTextView.setVisibility(View.INVISIBLE);
                holder.mPluTextView.setVisibility(View.INVISIBLE);
                holder.mPluNumTextView.setVisibility(View.INVISIBLE);
            }

        }

        /**
         * One watcher is shared by all rows, and only the focused field carries it. On every
         * keystroke it updates mValues at watcherPosition. For example, with stock 4, typing "1"
         * and then "12" records 1 and then 12 as changed. Typing "4", or "-" which does not parse,
         * records 0 and clears the change.
         */
        private TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Float txtFieldStock;
                if (watcherPosition >= 0) {
                    try {
                        txtFieldStock = Float.valueOf((s.toString()));
                    } catch (NumberFormatException e) {
                        txtFieldStock = Float.valueOf("0");
                    }
                    if((txtFieldStock > 0) && (!txtFieldStock.equals(mValues.get(watcherPosition).getStock()))) {
                        mValues.get(watcherPosition).setUpdatedStock(txtFieldStock);
                        mValues.get(watcherPosition).setStockChanged(true);
                    } else {
                        mValues.get(watcherPosition).setUpdatedStock(Float.valueOf("0"));
                        mValues.get(watcherPosition).setStockChanged(false);
                    }
                    // The button follows whether any shown row has a pending change, and rows
                    // hidden by the filter are not counted.
                    if(isThereAnyStockChangeToSave()) {
                        fab.show();
                    } else {
                        fab.hide();
                    }
                }
            }

            public void afterTextChanged(Editable s) {
            }

        };

        /**
         * Scans only mValues, the rows currently shown, and returns true at the first row with a
         * pending change; null or empty values give false.
         */
        public boolean isThereAnyStockChangeToSave() {
            if(mValues != null) {
                for (StockListItem item : mValues) {
                    if (item.isStockChanged())
                        return true;
                }
            }
            return false;
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the blank trailing row; with null values there are no rows at all.
            return (mValues == null)?0:(mValues.size() + 1);
        }

        /**
         * Holds one row's views. mBoundString is the row's item name, or empty for the blank
         * trailing row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mItemTextView;
            public final EditText mStockTextView;
            private final TextView mPluTextView;
            private final TextView mPluNumTextView;
            public String mBoundString;


            public ViewHolder(View view) {
                super(view);
                mView = view;
                mItemTextView = (TextView) view.findViewById(R.id.item_view);
                mStockTextView = (EditText) view.findViewById(R.id.stock_view);
                mPluTextView = (TextView) view.findViewById(R.id.plu_view);
                mPluNumTextView = (TextView) view.findViewById(R.id.plu_string);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mItemTextView.getText();
            }
        }
    }

    /**
     * An Item with edit state added. stockChanged marks a pending edit. updatedStock holds the
     * typed value; it starts at -1, and getItemStockModelList replaces that with the row's stock.
     */
    public static class StockListItem extends Item {

        boolean stockChanged = false;
        Float updatedStock = Float.valueOf("-1");

        StockListItem() {}

        public boolean isStockChanged() {
            return stockChanged;
        }

        public void setStockChanged(boolean stockChanged) {
            this.stockChanged = stockChanged;
        }

        public Float getUpdatedStock() {
            return updatedStock;
        }

        public void setUpdatedStock(Float updatedStock) {
            this.updatedStock = updatedStock;
        }
    }

    public void saveUpdatedItems() {
        ArrayList<Item> itemsListForApiCall = new ArrayList<>();

        // Every row is checked, also those the filter hides, and only the id and new stock are
        // sent for each.
        for (StockListItem item:itemList) {
            // A row is sent only when it is marked changed and its new value is not negative. Each
            // sent row becomes a bare Item carrying just the id and the new stock.
            if (item.isStockChanged() && (item.getUpdatedStock() >= 0) && (item.getUpdatedStock() != item.getStock())) {
                Item itemForApiCall = new Item();
                itemForApiCall.setId(item.getId());
                itemForApiCall.setStock(item.getUpdatedStock());
                itemsListForApiCall.add(itemForApiCall);
            }
        }

        // When no row qualifies, no request is made and no progress dialog or message appears.
        if (itemsListForApiCall.size()>0) {
            editItemList("Saving stock change...", itemsListForApiCall);
        }
    }

    private void editItemList(String msg, final List<Item> itemsList){

        // The progress dialog is shown before the request, and both callbacks dismiss it before
        // showing any message.
        ProgressDialogManager.getInstance(activity).setProgressMessage(msg).show();

        RetrofitManager.getInstance(activity).editItemsStock(itemsList, new Callback<ItemsResponseModel>() {
            @Override
            public void success(ItemsResponseModel itemsResponseModel, Response response) {
                ProgressDialogManager.getInstance(activity).dismiss();
                // A response can arrive without the API reporting success. Only on success is the
                // item list reloaded, so the rows can be rebuilt from the saved values and pending
                // edits cleared.
                if(RetrofitManager.isApiSuccessfull(itemsResponseModel)){
                    ItemsManager.getInstance(activity).refreshItemList();

                    new AlertDialog.Builder(activity)
                            .setTitle(Constants.HTTP_SUCCESS_TITLE)
                            .setMessage(itemsResponseModel.getMessage())
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();

                } else {
                    // On a reported failure the list is not reloaded, so edits stay pending and
                    // can be saved again; the server's message is shown.
                    new AlertDialog.Builder(activity)
                            .setTitle(Constants.HTTP_ERROR_TITLE)
                            .setMessage(itemsResponseModel.getMessage())
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressDialogManager.getInstance(activity).dismiss();
                // A 401 response goes to the token handling with no dialog. Any other failure,
                // including one with no response at all, shows the generic error message.
                if((error.getResponse() != null) && (error.getResponse().getStatus() == 401)) {
                    SharedPreferenceManager.getInstance(activity).invalidTokenDetected();
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle(Constants.HTTP_ERROR_TITLE)
                            .setMessage(Constants.HTTP_ERROR_MESSAGE)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
            }
        });

    }

}
