/*
 * Caches two server reports and pushes them to registered listeners: a detailed report of sales
 * and sale items for one date, and a list of sales over a seven-day range. Screens register
 * through the add methods, which either hand over the cached data at once or start a fetch. Each
 * fetch shows the shared progress dialog, calls RetrofitManager, stores the response fields on
 * success and then notifies every listener of that kind. Failures close the dialog and show an
 * alert, except a 401, which goes to SharedPreferenceManager to drop the token and clear cached
 * data. The single instance keeps the context from the latest getInstance call.
 */
package com.selvoto.meezan.android.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.models.SaleItems;
import com.selvoto.meezan.android.models.Sales;
import com.selvoto.meezan.android.webservice.RetrofitManager;
import com.selvoto.meezan.android.webservice.requestmodel.DetailedReportRequestModel;
import com.selvoto.meezan.android.webservice.requestmodel.ReportRequestModel;
import com.selvoto.meezan.android.webservice.responsemodel.DetailedReportResponseModel;
import com.selvoto.meezan.android.webservice.responsemodel.ReportResponseModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReportManager {

    /**
     * Replaced on every getInstance call, so dialogs and requests attach to whichever caller asked
     * last.
     */
    private Context context;
    /**
     * Holds no duplicates, because the add method checks contains before adding.
     */
    private List<DetailedReportChangedListener> listeners = new ArrayList<>();
    private List<SaleItems> saleItems;
    private Sales sales;
    private String currency;
    private Boolean refreshingDetailed = false;
    /**
     * The date the cached detailed report was requested with. It is the empty string after a fetch
     * through the no-argument refresh.
     */
    private String detailedReportDate;
    /**
     * A filter on item names applied at each notification. Null or empty means no filter.
     */
    private String searchKey;

    private static ReportManager ourInstance;

    /**
     * Creates the instance on the first call only, then overwrites its context on every call, so
     * one cache is shared by all screens.
     */
    public static ReportManager getInstance(Context context) {
        if(ourInstance == null) {
            ReportManager.ourInstance = new ReportManager();
        }
        ourInstance.context = context;
        return ourInstance;
    }

    private ReportManager() {
    }

    public void refreshDetailedReport(String date) {
        fetchDetailedReport(date);
    }

    public void refreshDetailedReport() {
        // Sends the empty string as both date and toDate.
        fetchDetailedReport("");
    }

    public void refreshDetailedReportIfEmpty() {
        // The in-flight flag stops a second request while one is loading. It is cleared whenever
        // the request ends.
        if(isEmpty() && !refreshingDetailed) {
            refreshDetailedReport();
        }
    }

    /**
     * A listener already registered gets the cached data right away, and a new one is added
     * without a call. Then the report is fetched if the cache is empty or was fetched for another
     * date; otherwise the listener gets the cache. The date must not be null, since
     * equalsIgnoreCase is called on it.
     */
    public void addDetailedReportChangedListeners(DetailedReportChangedListener listener,String date) {
        if(listeners.contains(listener)) {
            notifyListener(listener);
        } else {
            listeners.add(listener);
        }
        // For example, after refreshDetailedReport() the stored date is "", so adding a listener
        // with any non-empty date starts a new fetch.
        if(isEmpty() || !date.equalsIgnoreCase(detailedReportDate)) {
            refreshDetailedReport(date);
        } else {
            notifyListener(listener);
        }
    }

    public void removeDetailedReportChangedListener(DetailedReportChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * True if either part is missing. Currency is not checked.
     */
    public Boolean isEmpty() {
        if(saleItems == null || sales == null) {
            return true;
        }
        return false;
    }

    /**
     * Leaves the date, currency and search key in place. The next add call still refetches,
     * because isEmpty is now true.
     */
    public void clearDetailedReport() {
        saleItems = null;
        sales=null;
    }

    private void fetchDetailedReport(final String date) {
        ProgressDialogManager.getInstance(context).setProgressMessage("Fetching details...").show();
        refreshingDetailed = true;
        DetailedReportRequestModel requestModel = new DetailedReportRequestModel();
        // The same value goes into both fields, so the request covers one day.
        requestModel.setDate(date);
        requestModel.setToDate(date);
        RetrofitManager.getInstance(context).getDetailedReport(requestModel, new Callback<DetailedReportResponseModel>() {
            @Override
            public void success(DetailedReportResponseModel detailedReportResponseModel, Response response) {
                ProgressDialogManager.getInstance(context).dismiss();
                // An HTTP success can still carry an API-level failure. In that case the server's
                // message is shown and the cache stays as it was.
                if(RetrofitManager.isApiSuccessfull(detailedReportResponseModel)) {
                    refreshingDetailed = false;
                    // The date is recorded when its report arrives, so a failed fetch leaves the
                    // cached report under its own date.
                    detailedReportDate = date;
                    saleItems = detailedReportResponseModel.getData().getSaleItems();
                    sales = detailedReportResponseModel.getData().getSales();
                    // Copies the response's date onto the Sales object. This needs getSales to be
                    // non-null.
                    sales.setDate(detailedReportResponseModel.getData().getDate());
                    currency = detailedReportResponseModel.getData().getCurrency();
                    notifyAllListeners();
                } else {
                    refreshingDetailed = false;
                    new AlertDialog.Builder(context)
                            .setTitle(Constants.HTTP_ERROR_TITLE)
                            .setMessage(detailedReportResponseModel.getMessage())
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressDialogManager.getInstance(context).dismiss();
                refreshingDetailed = false;
                // A null response means no HTTP status came back, as with a network error. A 401
                // gets no alert here, because SharedPreferenceManager shows its own and clears
                // this cache.
                if(error.getResponse() != null && error.getResponse().getStatus() == 401){
                    SharedPreferenceManager.getInstance(context).invalidTokenDetected();
                }else{
                    new AlertDialog.Builder(context)
                            .setTitle(Constants.HTTP_ERROR_TITLE)
                            .setMessage(Constants.HTTP_ERROR_MESSAGE)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });
    }

    /**
     * Filters the cached items again and notifies every listener, without fetching.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        notifyAllListeners();
    }

    private void notifyAllListeners() {
        for (DetailedReportChangedListener listener: listeners) {
            // Each listener gets the same filtered list, rebuilt once per listener.
            listener.detailedReportChanged(currency,sales, applySearchKey(saleItems,searchKey));
        }
    }

    private void notifyListener(DetailedReportChangedListener listener) {
        listener.detailedReportChanged(currency,sales, applySearchKey(saleItems, searchKey));
    }

    /**
     * Matches names by case-insensitive substring. For example, key "tea" keeps "Green Tea" and
     * drops "Coffee". With a null or empty key the given list comes back as is, and may be null.
     * With a key and a null list, an empty new list is returned. Each item's name must be
     * non-null.
     */
    private List<SaleItems> applySearchKey(List<SaleItems> saleItems, String key) {
        if(key==null || key.equals("")) {
            return saleItems;
        } else {
            List<SaleItems> newList = new ArrayList<>();
            if(saleItems!=null) {
                for (SaleItems saleItem: saleItems
                        ) {
                    if (saleItem.getName().toLowerCase().contains(key.toLowerCase())) {
                        newList.add(saleItem);
                    }
                }
            }
            return newList;
        }
    }

    /**
     * The arguments can be null when nothing is cached, because the add method notifies an already
     * registered listener before checking the cache.
     */
    public interface DetailedReportChangedListener {
        void detailedReportChanged(String currency,Sales sales, List<SaleItems> saleItems);
    }

    /**
     * Listeners of the ranged report, kept apart from the detailed-report listeners.
     */
    private List<ReportChangedListener> reportListeners = new ArrayList<>();
    private Boolean refreshing = false;
    /**
     * Taken from the response's time field and passed on to listeners unchanged.
     */
    private String serverTime;
    private List<Sales> salesList;

    public void refreshReport(String requestedDate) {
        // The range runs from six days before the requested date up to that date, which is seven
        // days counting both ends. For example, day 10 of a month gives day 4 as the start. An
        // unparsable date gives "" as the start.
        String fromDate = getLastWeekDate(requestedDate);
        fetchReport(fromDate,requestedDate);
    }

    public void refreshReport() {
        // Today's date in the device's default time zone, in the same dd/MM/yyyy form that
        // getLastWeekDate parses.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Calendar cal = Calendar.getInstance();
        String date = simpleDateFormat.format(cal.getTime());
        refreshReport(date);
    }

    /**
     * Unlike the detailed report, there is no date check. Only a new listener with an empty cache
     * starts a fetch, and an existing listener gets the cache even if it is null.
     */
    public void addReportChangedListeners(ReportChangedListener listener) {
        if(reportListeners.contains(listener)) {
            notifyReportListener(listener);
        } else {
            reportListeners.add(listener);
            if(isReportEmpty()) {
                refreshReport();
            } else {
                notifyReportListener(listener);
            }
        }
    }

    public void removeReportChangedListener(ReportChangedListener listener) {
        reportListeners.remove(listener);
    }

    public Boolean isReportEmpty() {
        if(salesList == null) {
            return true;
        }
        return false;
    }

    public String getLastWeekDate(String requestedDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = simpleDateFormat.parse(requestedDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar.add carries over month and year boundaries, so day 3 of a month gives a day
            // late in the previous month.
            cal.add(Calendar.DAY_OF_YEAR, -6);
            return simpleDateFormat.format(cal.getTime());
        } catch (ParseException e) {
            // The empty string is then sent as the start of the range.
            return "";
        }
    }

    private void fetchReport(String fromDate, String toDate) {
        ProgressDialogManager.getInstance(context).setProgressMessage("Fetching details...").show();
        refreshing = true;
        ReportRequestModel requestModel = new ReportRequestModel();
        requestModel.setFromDate(fromDate);
        requestModel.setToDate(toDate);
        RetrofitManager.getInstance(context).getReport(requestModel, new Callback<ReportResponseModel>() {
            @Override
            public void success(ReportResponseModel reportResponseModel, Response response) {
                ProgressDialogManager.getInstance(context).dismiss();
                if(RetrofitManager.isApiSuccessfull(reportResponseModel)) {
                    refreshing = false;
                    salesList = reportResponseModel.getData();
                    serverTime = reportResponseModel.getTime();
                    notifyAllReportListeners();
                } else {
                    // Listeners hear of the failure before the alert is shown. salesList keeps its
                    // earlier value.
                    notifyErrorAllReportListeners();
                    new AlertDialog.Builder(context)
                            .setTitle(Constants.HTTP_ERROR_TITLE)
                            .setMessage(reportResponseModel.getMessage())
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressDialogManager.getInstance(context).dismiss();
                refreshing = false;
                // On a 401, listeners get no reportFetchFailed call. Only the token handling runs.
                if(error.getResponse() != null && error.getResponse().getStatus() == 401){
                    SharedPreferenceManager.getInstance(context).invalidTokenDetected();
                }else{
                    notifyErrorAllReportListeners();
                    new AlertDialog.Builder(context)
                            .setTitle(Constants.HTTP_ERROR_TITLE)
                            .setMessage(Constants.HTTP_ERROR_MESSAGE)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });
    }

    private void notifyAllReportListeners() {
        for (ReportChangedListener listener: reportListeners) {
            listener.reportChanged(salesList,serverTime);
        }
    }

    private void notifyErrorAllReportListeners() {
        for (ReportChangedListener listener: reportListeners) {
            listener.reportFetchFailed();
        }
    }

    private void notifyReportListener(ReportChangedListener listener) {
        listener.reportChanged(salesList, serverTime);
    }

    /**
     * reportFetchFailed is called on an API-level failure or on any non-401 request error.
     */
    public interface ReportChangedListener {
        void reportChanged(List<Sales> sales, String serverTime);
        void reportFetchFailed();
    }

}
