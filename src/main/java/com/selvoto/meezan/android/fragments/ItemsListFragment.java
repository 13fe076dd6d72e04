/*
 * Shows a list of items in a fragment hosted by MainActivity, with a RecyclerView holding a blank
 * trailing row, an empty-state view, swipe-to-refresh, and a floating button that opens
 * ItemActivity without an item id. onCreateView wires the views in order, registers the fragment
 * with ItemsManager and asks ItemsManager to refresh when its list is empty. onDestroyView
 * unregisters the fragment, so the registration lasts only as long as the view. New lists arrive
 * through itemListChanged, which replaces the adapter's list, rebinds every row and switches
 * between the list and the empty view. Tapping a row opens ItemActivity with that item's id.
 */
package com.selvoto.meezan.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.activities.ItemActivity;
import com.selvoto.meezan.android.activities.MainActivity;
import com.selvoto.meezan.android.models.Item;
import com.selvoto.meezan.android.utilities.ItemsManager;

import java.util.ArrayList;
import java.util.List;

public class ItemsListFragment extends Fragment implements ItemsManager.ItemListChanged {
    /**
     * Host activity, cast once in onCreate; any host other than MainActivity fails with
     * ClassCastException.
     */
    private MainActivity activity;
    /**
     * Root of the inflated layout, through which every view lookup in this fragment goes.
     */
    private CoordinatorLayout cl;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private FloatingActionButton fab;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Survives view recreation because setupRecyclerView creates it only when it is null, so a new
     * view reuses the previous adapter and its list.
     */
    private ItemListRecyclerViewAdapter adapter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast ties this fragment to MainActivity, which supplies setActionBarTitle.
        activity = (MainActivity)getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        cl = (CoordinatorLayout) inflater.inflate(R.layout.fragment_items_list,
                container, false);
        // Order matters: initViews finds the fab and RecyclerView that the next calls use, and
        // setupRecyclerView creates the adapter that the check below reads.
        initViews();
        setupListeners();
        setupActionBarTitle();
        setupRecyclerView();
        handleSwipeToRefreshLayout();
        // Registered here and removed in onDestroyView, so the listener registration follows the
        // view's lifetime.
        ItemsManager.getInstance(activity).addItemsListChangedListeners(this);
        ItemsManager.getInstance(activity).refreshItemListIfEmpty();
        // getItemCount includes the blank trailing row, so 1 means no items and 0 means a null
        // list; either case shows the empty view.
        if (adapter.getItemCount() <= 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        return cl;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView and removes this fragment from
        // ItemsManager's listeners once its views are gone.
        ItemsManager.getInstance(activity).removeItemsListChangedListener(this);
    }

    @Override
    public void itemListChanged(List<Item> itemList)
    {
        // setValues does not tell the RecyclerView anything, so notifyDataSetChanged is needed to
        // rebind every row.
        adapter.setValues(itemList);
        adapter.notifyDataSetChanged();
        // Checks the list itself rather than getItemCount, because an empty list still leaves the
        // blank row in the adapter.
        if (itemList == null || itemList.size() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setupActionBarTitle() {
        activity.setActionBarTitle(Constants.ITEM);
    }

    private void initViews() {
        recyclerView = (RecyclerView) cl.findViewById(R.id.recyclerview);
        emptyView = (LinearLayout) cl.findViewById(R.id.empty_view);
        fab = (FloatingActionButton) cl.findViewById(R.id.fab);
    }

    private void setupListeners() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch Item Activity
                Intent intent = new Intent(activity, ItemActivity.class);
                // The intent carries no extra, unlike row clicks, which pass ITEM_ID.
                startActivity(intent);
            }
        });
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(
                recyclerView.getContext()));
        if (adapter == null)
            adapter = new ItemListRecyclerViewAdapter(activity, new ArrayList<Item>());
        recyclerView.setAdapter(adapter);
    }

    private void handleSwipeToRefreshLayout() {
        swipeRefreshLayout = (SwipeRefreshLayout) cl.findViewById(
                R.id.swipe_refresh_layout);
        swipeRefreshLayout.setNestedScrollingEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped before the refresh is even requested, so it never
                // reflects how long the refresh takes.
                swipeRefreshLayout.setRefreshing(false);
                ItemsManager.getInstance(activity).refreshItemList();
            }
        });
    }

    /**
     * Item rows plus one blank trailing row; it is a static class, so it holds no reference to the
     * fragment.
     */
    public static class ItemListRecyclerViewAdapter extends RecyclerView.Adapter<ItemListRecyclerViewAdapter.ViewHolder> {

        private List<Item> mValues;
        private final TypedValue mTypedValue = new TypedValue();
        /**
         * Resource id of the theme's selectableItemBackground, set on every inflated row.
         */
        private int mBackground;

        /**
         * Valid only for positions below the list size, not for the blank row.
         */
        public String getValueAt(int position)
        {
            return mValues.get(position).getName();
        }

        public ItemListRecyclerViewAdapter(Context context, List<Item> items) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mValues = items;
        }

        /**
         * Does not notify the RecyclerView; itemListChanged calls notifyDataSetChanged right after
         * this.
         */
        public void setValues(List<Item> values)
        {
            this.mValues = values;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view  = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.items_list_item, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Positions below the size are items, and the one extra position is the blank trailing
            // row.
            if (position < mValues.size()) {
                // Make views visible and bind data to views
                {
                    final TextView textViews[] = {
                            holder.mItemTextView, holder.mUnitTextView,
                            holder.mPluTextView, holder.mSoldByTextView,
                            holder.mPluNumTextView };
                    // Recycled holders last used for the blank row need their visibility restored.
                    for (TextView textView : textViews)
                        textView.setVisibility(View.VISIBLE);
                    // mSoldByTextView and mPluNumTextView are only shown or hidden in this method,
                    // and their text is never set.
                    holder.mBoundString = mValues.get(position).getName();
                    holder.mItemTextView.setText(mValues.get(position).getName());
                    holder.mUnitTextView.setText(mValues.get(position).getUnit());
                    holder.mPluTextView.setText(String.valueOf(mValues.get(position).getPlu()));

                    // The listener captures the bound position and reads mValues at tap time, so
                    // it opens whichever item is at that position in the current list.
                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), ItemActivity.class);
                            intent.putExtra(ItemActivity.ITEM_ID, mValues.get(position).getId());
                            v.getContext().startActivity(intent);
                        }
                    });
                }
            } else {
                // Trailing placeholder row: clear the bound string and click, and hide the views
                {
                    // Clearing the listener keeps a recycled holder from opening the item it
                    // showed before.
                    holder.mBoundString = "";
                    holder.mView.setOnClickListener(null);
                    final TextView textViews[] = {
                            holder.mItemTextView, holder.mUnitTextView,
                            holder.mPluTextView, holder.mSoldByTextView,
                            holder.mPluNumTextView };
                    // INVISIBLE keeps each view's space in the layout, so the blank row does not
                    // collapse.
                    for (TextView textView : textViews)
                        textView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Otherwise returns size plus one; for example, 5 items give 6 rows with position 5
            // blank, and onCreateView's check relies on this.
            if (mValues == null)
                return 0;
            return mValues.size() + 1;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mItemTextView;
            /**
             * Private, yet onBindViewHolder can read it because the holder is nested in the
             * adapter.
             */
            private final TextView mPluTextView;
            public final TextView mUnitTextView;
            public String mBoundString;
            private final TextView mSoldByTextView;
            private final TextView mPluNumTextView;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mItemTextView = (TextView) view.findViewById(R.id.item_view);
                mUnitTextView = (TextView) view.findViewById(R.id.unit_view);
                mPluTextView = (TextView) view.findViewById(R.id.plu_view);
                mSoldByTextView = (TextView) view.findViewById(R.id.sold_by_string);
                mPluNumTextView = (TextView) view.findViewById(R.id.plu_string);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mItemTextView.getText();
            }
        }
    }
}
