/*
 * Lists the sale items of one date, read from the SELECTED_DATE intent extra. onCreate registers
 * this screen with ReportManager as a listener for that date, and onDestroy removes it.
 * ReportManager delivers data through detailedReportChanged, which replaces the adapter's list and
 * switches between the list and the empty view. Pull-to-refresh asks ReportManager to refresh the
 * same stored date.
 */
package com.selvoto.meezan.android.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.adapters.SalesItemsRecyclerViewAdapter;
import com.selvoto.meezan.android.models.SaleItems;
import com.selvoto.meezan.android.models.Sales;
import com.selvoto.meezan.android.utilities.ReportManager;

import java.util.ArrayList;
import java.util.List;

public class DetailedReportActivity extends AppCompatActivity implements ReportManager.DetailedReportChangedListener {

    /**
     * Extra key under which a caller must put the date string; a missing extra leaves date null.
     */
    public static String SELECTED_DATE = "selected_date";
    private RecyclerView recyclerView;
    private SalesItemsRecyclerViewAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyView;

    private String date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_detailed);

        setupActionBar();
        initViews();
        setUpViews();
        setListeners();
        handleSwipeToRefreshLayout();

        String selectedDate = getIntent().getStringExtra(SELECTED_DATE);
        date = selectedDate;
        // Registration happens last, so a callback from ReportManager finds the adapter and views
        // already set up.
        ReportManager.getInstance(this).addDetailedReportChangedListeners(this, selectedDate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate, so this instance no longer receives report
        // changes after it is destroyed.
        ReportManager.getInstance(this).removeDetailedReportChangedListener(this);
    }

    private void setUpViews() {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // Starts with an empty list; rows appear only once detailedReportChanged supplies data.
        adapter = new SalesItemsRecyclerViewAdapter(this, new ArrayList<SaleItems>());
        recyclerView.setAdapter(adapter);
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        emptyView = (LinearLayout) findViewById(R.id.empty_view);
    }

    private void handleSwipeToRefreshLayout() {
        swipeRefreshLayout.setNestedScrollingEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned off at once rather than when data arrives; the refreshed
                // report reaches the screen through detailedReportChanged.
                swipeRefreshLayout.setRefreshing(false);
                ReportManager.getInstance(DetailedReportActivity.this).refreshDetailedReport(date);
            }
        });
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Report Detail");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setListeners() {

    }

    @Override
    public void detailedReportChanged(String currency, Sales sales, List<SaleItems> saleItemsList) {
        // The adapter receives the list before the null check below, so a null list is passed to
        // it unchanged.
        adapter.setCurrency(currency);
        adapter.setmValues(saleItemsList);
        adapter.notifyDataSetChanged();

        // A null or empty list shows the empty view and hides the list; any non-empty list does
        // the opposite.
        if(saleItemsList == null || saleItemsList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
