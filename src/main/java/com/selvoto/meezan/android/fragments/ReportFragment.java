/*
 * Displays a sales report and asks the ReportManager singleton to refresh it. ReportFragment
 * registers as a ReportManager listener while its view exists, and each reportChanged call passes
 * a list of Sales that setupViews renders. The first entry fills the summary views, and every
 * later entry becomes a row built by the inner PreviousReportViews class. The date picker and
 * swipe-to-refresh only request a refresh; the new data comes back through the same callback. The
 * date field holds the day of the last shown report and seeds the picker.
 */
package com.selvoto.meezan.android.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.activities.DetailedReportActivity;
import com.selvoto.meezan.android.activities.MainActivity;
import com.selvoto.meezan.android.models.Sales;
import com.selvoto.meezan.android.utilities.ReportManager;
import com.selvoto.meezan.android.utilities.SharedPreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportFragment extends Fragment implements ReportManager.ReportChangedListener {
    /**
     * Holds the Constants.TODAY sentinel until the first report arrives, then the first entry's
     * date string, which the date picker parses with the pattern d/M/yyyy.
     */
    private String date = Constants.TODAY;
    private LinearLayout previousReportsParent;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView mDateView, mSalesCount, mSalesAmount, mDiscount, mCurrencyView;
    private LinearLayout mCalendarButton, mDetailedReportButton;
    private MainActivity activity;
    private TextView mUserName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity or this cast throws; the reference is reused for
        // preferences, ReportManager and intents.
        activity = (MainActivity) getActivity();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up before any setup call uses them, and the listener is registered
        // last, so a report callback only ever finds ready views.
        final ViewGroup rootView;
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_report, container, false);
        initViews(rootView);
        setupActionBarTitle();
        initialSetUpViews();
        setListeners();
        setupDatePicker();
        handleSwipeToRefreshLayout();
        ReportManager.getInstance(activity).addReportChangedListeners(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here matches the registration in onCreateView, so ReportManager stops
        // calling into views that are being torn down.
        ReportManager.getInstance(activity).removeReportChangedListener(this);
    }

    private void initialSetUpViews() {
        String nameOfUser = SharedPreferenceManager.getInstance(activity).getNameOfUser();
        mUserName.setText(("Hi, "+ nameOfUser));
        setCurrency();
    }

    private void setListeners() {
        mDetailedReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, DetailedReportActivity.class);
                // Passes an empty selected date, whereas each previous-report row passes its own
                // date string.
                intent.putExtra(DetailedReportActivity.SELECTED_DATE, "");
                startActivity(intent);
            }
        });
    }

    private void setCurrency() {
        String userCurrency = SharedPreferenceManager.getInstance(activity).getUserCurrency();
        mCurrencyView.setText(userCurrency);
    }

    private void setupPreviousReports(Sales sales) {
        // Constructing the row inflates it and adds it to previousReportsParent, so no separate
        // add call is needed here.
        PreviousReportViews previousReportViews = new PreviousReportViews(activity);
        previousReportViews.setAmount(sales.getAmount());
        previousReportViews.setBillCount(sales.getCount());
        previousReportViews.setDate(sales.getDate());
    }

    private void setupActionBarTitle() {
        activity.resetActionBarTitle();
    }

    private void setupDatePicker() {
        mCalendarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                final Calendar calendar = Calendar.getInstance();
                // While date still holds the sentinel, the calendar keeps the current time.
                // Otherwise it parses the last shown day, and a parse failure also leaves the
                // current time.
                if (!date.equals(Constants.TODAY)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yyyy");
                    try {
                        Date d = dateFormat.parse(date);
                        calendar.setTime(d);
                    } catch (ParseException e) {

                    }
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(ReportFragment.this.activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        calendar.set(Calendar.YEAR, year);
                        // The month from DatePicker is zero-based and goes into Calendar
                        // unchanged; only the string sent to ReportManager adds one.
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DATE, day);
                        calendar.set(Calendar.HOUR,0);
                        calendar.set(Calendar.MINUTE, 0);
                        // Only past (or current) dates trigger a report refresh
                        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                            // For example, choosing the third month gives month 2, so selectedDate
                            // reads day/3/year, matching the d/M/yyyy pattern parsed above.
                            String selectedDate = day + "/" + (month + 1) + "/" + year;
                            ReportManager.getInstance(ReportFragment.this.activity).refreshReport(selectedDate);
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                // Limits how far forward the picker lets the user choose. Dates it allows still
                // pass through the time check in onDateSet before a refresh is requested.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 24 * 60 * 60L);
                datePickerDialog.show();


            }
        });
    }

    private void initViews(ViewGroup rootView) {
        previousReportsParent = (LinearLayout) rootView.findViewById(R.id.previous_reports_parent_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mDateView = (TextView) rootView.findViewById(R.id.date_text_view);
        mSalesCount = (TextView) rootView.findViewById(R.id.sales_count);
        mSalesAmount = (TextView) rootView.findViewById(R.id.sales_amount);
        mDiscount = (TextView) rootView.findViewById(R.id.discount);
        mCurrencyView = (TextView) rootView.findViewById(R.id.currency_view);
        mCalendarButton = (LinearLayout) rootView.findViewById(R.id.calendar_button_parent);
        mDetailedReportButton = (LinearLayout) rootView.findViewById(R.id.detailed_report_button_parent);
        mUserName = (TextView) rootView.findViewById(R.id.user_name_on_banner_img);
    }

    private void handleSwipeToRefreshLayout() {
        swipeRefreshLayout.setNestedScrollingEnabled(true);
        swipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is cleared at once instead of waiting for the fetch. The
                        // refreshed data arrives later through reportChanged or reportFetchFailed.
                        swipeRefreshLayout.setRefreshing(false);
                        // Unlike the date picker, this calls refreshReport with no date argument.
                        ReportManager.getInstance(activity).refreshReport();

                    }
                });
    }

    private void setupViews(List<Sales> sales, String date) {
        // A null list leaves every view as it was. A non-null list is read from index 0, so it
        // needs at least one entry.
        if (sales!=null) {
            Sales todaysSale = sales.get(0);

            // The date argument is parsed as HH:mm dd/MM/yyyy. If its day part equals the first
            // entry's date, the time is shown in h:mm a form, so 14:30 becomes 2:30 PM. Otherwise
            // the text is 12:00am, and a parse failure leaves the time empty.
            DateFormat datetime_format = new SimpleDateFormat("HH:mm dd/MM/yyyy");
            DateFormat date_format = new SimpleDateFormat("dd/MM/yyyy");
            DateFormat time_format = new SimpleDateFormat("h:mm a");
            String timeString = "";
            try {
                Date dateTime = datetime_format.parse(date);
                if (todaysSale.getDate().equalsIgnoreCase(date_format.format(dateTime))) {
                    timeString = time_format.format(dateTime);
                } else {
                    timeString = "12:00am";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            mDateView.setText("Sales as on " + todaysSale.getDate() + "," + timeString);
            // Stores the shown day so the next date-picker opening starts on it.
            this.date = todaysSale.getDate();
            mSalesCount.setText(String.valueOf(todaysSale.getCount()));
            mSalesAmount.setText(String.valueOf(todaysSale.getAmount()));
            mDiscount.setText(String.valueOf(todaysSale.getDiscount()));
            // Old rows are cleared before the loop adds new ones, so repeated callbacks do not
            // stack duplicate rows.
            previousReportsParent.removeAllViews();
            // Starts at index 1 because index 0 is already shown in the summary views.
            for (int i = 1; i < sales.size(); i++) {
                setupPreviousReports(sales.get(i));
            }
        }
    }
    public TextView getmDateView() {
        return mDateView;
    }

    @Override
    public void reportChanged(List<Sales> sales, final String date) {
       setupViews(sales,date);
    }

    @Override
    public void reportFetchFailed() {
        // Only the date line changes, so the counts and rows from the last successful report stay
        // visible.
        mDateView.setText("Sales syncing failed!");
    }

    /**
     * Inner class because it adds itself to the enclosing previousReportsParent and starts
     * activities through the fragment.
     */
    public class PreviousReportViews {
        public View parentView;
        private final TextView amountView;
        private final TextView billCountView;
        private final TextView dateView;
        private final ImageView viewReporButton;
        /**
         * Stays null until setDate runs, and the click handler sends whatever value it holds at
         * click time.
         */
        private String date;


        public PreviousReportViews(Context context) {
            // Must run first, because the field lookups below search inside parentView.
            inflateLayout(context);
            amountView = (TextView) parentView.findViewById(R.id.amount);
            billCountView = (TextView) parentView.findViewById(R.id.no_of_bills);
            dateView = (TextView) parentView.findViewById(R.id.date_view);
            viewReporButton = (ImageView) parentView.findViewById(R.id.view_report_button);
            setListeners();

        }

        private void setListeners() {
            viewReporButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ReportFragment.this.activity, DetailedReportActivity.class);
                    // Reads date when clicked, not when the listener is set, so it picks up the
                    // value passed to setDate later.
                    intent.putExtra(DetailedReportActivity.SELECTED_DATE, date);
                    startActivity(intent);
                }
            });
        }

        private void inflateLayout(Context context) {
            // Inflating with a null parent drops the layout's root layout parameters, so addView
            // gives the row default ones for this LinearLayout.
            parentView = LayoutInflater.from(context).inflate(R.layout.inc_report_view_item, null);
            previousReportsParent.addView(parentView);
        }

        public void setBillCount(int noOfBill) {
            billCountView.setText(String.valueOf(noOfBill));
        }

        public void setAmount(Float amount) {
            amountView.setText(String.valueOf(amount));
        }

        public void setDate(String date) {
            // Kept both for display and as the extra the view-report button sends to
            // DetailedReportActivity.
            this.date = date;
            dateView.setText(date);
        }
    }
}
