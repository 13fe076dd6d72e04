/*
 * Tests the search field on the main screen and whether the data managers let go of closed
 * screens. One test filters the item, purchase and report lists by text. The other opens and
 * destroys each screen, then reads each manager's listener lists by reflection and expects no
 * screen left in them.
 */
package com.selvoto.meezan.android;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.selvoto.meezan.android.activities.DetailedReportActivity;
import com.selvoto.meezan.android.activities.MainActivity;
import com.selvoto.meezan.android.activities.PurchaseActivity;
import com.selvoto.meezan.android.utilities.ItemsManager;
import com.selvoto.meezan.android.utilities.PurchaseManager;
import com.selvoto.meezan.android.utilities.ReportManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {

    private static List<String> shownRows(MainActivity main) {
        return rows(main.findViewById(R.id.recyclerview));
    }

    @Test
    public void searchFiltersItemsPurchasesAndSoldItems() {
        MainActivity main = startSignedIn().get();
        choose(main, Constants.ITEM);
        await(() -> shownRows(main).size() == 5);
        // Matching ignores case, so the upper-case query still finds the tea item.
        type(main, R.id.search, "TEA");
        assertEquals(1, shownRows(main).size());
        assertTrue(shownRows(main).get(0).startsWith("Green Tea|"));
        type(main, R.id.search, "");

        choose(main, Constants.PURCHASE);
        await(() -> shownRows(main).size() > 0);
        type(main, R.id.search, "farm");
        assertEquals(1, shownRows(main).size());
        assertTrue(shownRows(main).get(0).startsWith("Fresh Farms|"));
        // Clearing the query brings back both purchases.
        type(main, R.id.search, "");
        assertEquals(2, shownRows(main).size());

        choose(main, Constants.REPORT);
        // The query is typed on the report screen before the detailed report opens, and the
        // detailed list then holds only the matching sold item.
        type(main, R.id.search, "ric");
        await(() -> main.findViewById(R.id.detailed_report_button_parent) != null);
        main.findViewById(R.id.detailed_report_button_parent).performClick();
        DetailedReportActivity detail = next(main, DetailedReportActivity.class);
        await(() -> rows(detail.findViewById(R.id.recyclerview)).size() == 1);
        assertTrue(rows(detail.findViewById(R.id.recyclerview)).get(0).startsWith("Rice [1]|"));
    }

    /** The screens that a manager's list still holds. */
    private static List<Object> screensIn(Object manager, String listeners) throws Exception {
        Field field = manager.getClass().getDeclaredField(listeners);
        field.setAccessible(true);
        // Copies the list so that filtering leaves the manager's own list unchanged, then drops
        // entries that are neither a Fragment nor an Activity, leaving only screens.
        List<Object> screens = new ArrayList<>((List<?>) field.get(manager));
        screens.removeIf(listener -> !(listener instanceof Fragment || listener instanceof Activity));
        return screens;
    }

    @Test
    public void closedScreensNoLongerGetTheLists() throws Exception {
        ActivityController<MainActivity> controller = startSignedIn();
        MainActivity main = controller.get();
        main.findViewById(R.id.detailed_report_button_parent).performClick();
        // Builds the activity from the started intent and runs it from setup to destroy, so it
        // goes through its whole lifecycle.
        Robolectric.buildActivity(DetailedReportActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().pause().stop().destroy();
        for (String screen : new String[]{Constants.ITEM, Constants.PRICE, Constants.STOCK, Constants.PURCHASE}) {
            choose(main, screen);
            await(() -> shownRows(main).size() > 0);
        }
        ItemsManager.getInstance(main).clearItems();
        main.findViewById(R.id.fab_purchase_list_fragment).performClick();
        Robolectric.buildActivity(PurchaseActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().pause().stop().destroy();
        // Destroying the main screen last ends every screen that was opened.
        controller.pause().stop().destroy();

        // No manager list may still hold a screen; ReportManager is checked in both of its lists.
        assertEquals("[]", screensIn(ItemsManager.getInstance(main), "listeners").toString());
        assertEquals("[]", screensIn(PurchaseManager.getInstance(main), "listeners").toString());
        assertEquals("[]", screensIn(ReportManager.getInstance(main), "listeners").toString());
        assertEquals("[]", screensIn(ReportManager.getInstance(main), "reportListeners").toString());
    }
}
