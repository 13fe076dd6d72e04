/*
 * Tests the sales report on the main screen and the detailed report of sold items, using dates
 * counted back from today. They check today's totals and the six previous days' rows, and picking
 * another day in the date picker. They also cover a swipe refresh with the backend down, the
 * detailed lists for today and for a day without sales, and refetching a day after a failed fetch.
 * The last test checks the week-start date helper.
 */
package com.selvoto.meezan.android;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvoto.meezan.android.activities.DetailedReportActivity;
import com.selvoto.meezan.android.activities.MainActivity;
import com.selvoto.meezan.android.utilities.ReportManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;

public class ReportTest extends AppTest {

    /**
     * Formats a day counted back from today with a padded day and month, the form the report rows
     * show.
     */
    private static String day(int daysAgo) {
        return DateTimeFormatter.ofPattern("dd/MM/yyyy").format(LocalDate.now().minusDays(daysAgo));
    }

    @Test
    public void reportShowsTheDayAndTheSixBefore() {
        MainActivity main = startSignedIn().get();
        assertEquals("2", text(main, R.id.sales_count));
        assertEquals("355.0", text(main, R.id.sales_amount));
        assertEquals("5.0", text(main, R.id.discount));
        ViewGroup previous = main.findViewById(R.id.previous_reports_parent_view);
        // Six previous rows follow today: index 0 is yesterday and index 5 is six days back.
        assertEquals(6, previous.getChildCount());
        assertEquals(day(1), ((TextView) previous.getChildAt(0).findViewById(R.id.date_view)).getText());
        assertEquals("260.0", ((TextView) previous.getChildAt(0).findViewById(R.id.amount)).getText());
        assertEquals(day(6), ((TextView) previous.getChildAt(5).findViewById(R.id.date_view)).getText());
    }

    @Test
    public void calendarPicksAnotherDay() {
        MainActivity main = startSignedIn().get();
        main.findViewById(R.id.calendar_button_parent).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now().minusDays(3);
        // DatePicker months count from 0, so the month value is lowered by one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the heading's prefix first, then checks the whole text including its time;
        // after picking three days back, the previous rows start at four days back.
        await(() -> text(main, R.id.date_text_view).startsWith("Sales as on " + day(3)));
        assertEquals("Sales as on " + day(3) + ",12:00am", text(main, R.id.date_text_view));
        assertEquals("528.0", text(main, R.id.sales_amount));
        assertEquals(day(4), ((TextView) ((ViewGroup) main.findViewById(R.id.previous_reports_parent_view))
                .getChildAt(0).findViewById(R.id.date_view)).getText());
    }

    @Test
    public void swipeRefreshesAndAFailedFetchSaysSo() throws Exception {
        MainActivity main = startSignedIn().get();
        // With the backend stopped, the refresh fails, and the heading reports this alongside the
        // HTTP error alert.
        backend.stop();
        swipe(main.findViewById(R.id.swipe_refresh_layout));
        await(() -> text(main, R.id.date_text_view).equals("Sales syncing failed!"));
        awaitAlert(Constants.HTTP_ERROR_MESSAGE);
    }

    /** Pulls the list down, as a user's swipe does. */
    static void swipe(SwipeRefreshLayout layout) throws Exception {
        // Reads the private refresh listener by reflection and calls it, running the refresh a
        // pull-down gesture would start without simulating touches.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void detailedReportListsTodaysSoldItems() {
        MainActivity main = startSignedIn().get();
        main.findViewById(R.id.detailed_report_button_parent).performClick();
        DetailedReportActivity detail = next(main, DetailedReportActivity.class);
        await(() -> rows(detail.findViewById(R.id.recyclerview)).size() == 3);
        assertEquals("Rice [1]|2.5 Kg sold, with INR 60.0 per Kg|150.0", rows(detail.findViewById(R.id.recyclerview)).get(0));
    }

    @Test
    public void aPreviousDaysRowShowsThatDayEmptyWithoutSales() {
        MainActivity main = startSignedIn().get();
        ViewGroup previous = main.findViewById(R.id.previous_reports_parent_view);
        // Row 3 is four days back, since row 0 is yesterday; its button passes that date to the
        // detailed report.
        previous.getChildAt(3).findViewById(R.id.view_report_button).performClick();
        DetailedReportActivity detail = next(main, DetailedReportActivity.class);
        assertEquals(day(4), detail.getIntent().getStringExtra(DetailedReportActivity.SELECTED_DATE));
        await(() -> detail.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.recyclerview).getVisibility());
    }

    @Test
    public void aDayWhoseFetchFailedIsFetchedAgain() throws Exception {
        MainActivity main = startSignedIn().get();
        main.findViewById(R.id.detailed_report_button_parent).performClick();
        DetailedReportActivity today = next(main, DetailedReportActivity.class);
        await(() -> rows(today.findViewById(R.id.recyclerview)).size() == 3);

        View dayRow = ((ViewGroup) main.findViewById(R.id.previous_reports_parent_view)).getChildAt(3);
        backend.stop();
        dayRow.findViewById(R.id.view_report_button).performClick();
        next(main, DetailedReportActivity.class);
        clickOk(awaitAlert(Constants.HTTP_ERROR_MESSAGE));

        // Restarts the backend on the port taken from the backend.url property, keeping what
        // follows the last colon; a value ending in ":8080" gives 8080.
        backend.start(Integer.parseInt(System.getProperty("backend.url").replaceAll(".*:", "")));
        // Pressing the same row again must fetch anew and show the empty day, so the failed result
        // is not kept.
        dayRow.findViewById(R.id.view_report_button).performClick();
        DetailedReportActivity day = next(main, DetailedReportActivity.class);
        await(() -> day.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void weekWindowStartsSixDaysBefore() {
        ReportManager reports = ReportManager.getInstance(startSignedIn().get());
        // The first case crosses into the previous year. The second takes an unpadded day and
        // month and crosses the end of February. Text that is not a date yields an empty string.
        assertEquals("28/12/2025", reports.getLastWeekDate("03/01/2026"));
        assertEquals("27/02/2026", reports.getLastWeekDate("5/3/2026"));
        assertEquals("", reports.getLastWeekDate("Today"));
    }
}
