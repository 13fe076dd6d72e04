/*
 * Lists purchases held by PurchaseManager and opens PurchaseActivity to add a new one.
 * onCreateView registers the fragment as a listener and asks for a load if the list is empty;
 * onDestroyView unregisters it. purchaseListChanged swaps the adapter's data and switches between
 * the list and the empty view. The created and updated callbacks do nothing here.
 */
package com.selvoto.meezan.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.activities.MainActivity;
import com.selvoto.meezan.android.activities.PurchaseActivity;
import com.selvoto.meezan.android.adapters.PurchasesRecyclerViewAdapter;
import com.selvoto.meezan.android.models.Purchase;
import com.selvoto.meezan.android.utilities.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

public class PurchaseListFragment extends Fragment implements PurchaseManager.PurchaseListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private MainActivity activity;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private PurchasesRecyclerViewAdapter adapter;
    private LinearLayout emptyView;
    private CoordinatorLayout cl;

    public PurchaseListFragment(){

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity)getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is kept in a field because initViews reads it, so inflation must come before
        // initViews, and initViews must come before the setup calls that use the view fields.
        cl = (CoordinatorLayout) inflater.inflate(R.layout.fragment_purchase_list, container, false);

        setupActionBarTitle();
        initViews();
        setupRecyclerView();
        setupListeners();
        handleSwipeToRefreshLayout();

        // Registration comes before the refresh request so that a list delivered as a result
        // reaches purchaseListChanged.
        PurchaseManager.getInstance(activity).addPurchasesListChangedListeners(this);
        PurchaseManager.getInstance(activity).refreshPurchaseListIfEmpty();

        // The decision uses whatever the adapter holds right now, which may be a list kept from an
        // earlier view, because the adapter survives in its field. A count of 1 or less shows the
        // empty view.
        if(adapter.getItemCount() <= 1){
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
        // Unregistering stops callbacks into views that no longer exist. The adapter is kept for
        // reuse.
        PurchaseManager.getInstance(activity).removePurchasesListChangedListener(this);
    }

    private void setupActionBarTitle() {
        activity.setActionBarTitle(Constants.PURCHASE);
    }

    private void initViews() {
        recyclerView = (RecyclerView) cl.findViewById(R.id.recyclerview);
        emptyView = (LinearLayout) cl.findViewById(R.id.empty_view);
        fab = (FloatingActionButton) cl.findViewById(R.id.fab_purchase_list_fragment);
        swipeRefreshLayout = (SwipeRefreshLayout) cl.findViewById(R.id.swipe_refresh_layout);
    }

    private void setupListeners() {

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a request for a result. This list updates only through
                // PurchaseManager callbacks or a swipe refresh.
                Intent intent = new Intent(activity, PurchaseActivity.class);
                startActivity(intent);
            }
        });

    }

    private void handleSwipeToRefreshLayout() {
        swipeRefreshLayout.setNestedScrollingEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared at once; the new data arrives later through
                // purchaseListChanged.
                swipeRefreshLayout.setRefreshing(false);
                PurchaseManager.getInstance(activity).refreshPurchaseList();
            }
        });
    }


    @Override
    public void purchaseListChanged(List<Purchase> newList) {
        adapter.setmValues(newList);
        adapter.notifyDataSetChanged();

        // This tests newList directly rather than the adapter count, unlike the check made in
        // onCreateView.
        if(newList == null || newList.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }else{
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void purchaseCreatedSuccessfully() {

    }

    @Override
    public void purchaseUpdatedSuccessfully() {

    }

    private void setupRecyclerView() {


        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        // Created only on the first view. A recreated view reuses the existing adapter and its
        // data.
        if(adapter == null)
            adapter = new PurchasesRecyclerViewAdapter(activity, new ArrayList<Purchase>());
        recyclerView.setAdapter(adapter);
    }
}
