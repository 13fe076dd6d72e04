package com.selvoto.meezan.android;

import com.selvoto.meezan.android.activities.DetailedReportActivity;
import com.selvoto.meezan.android.activities.MainActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTest {

    private static List<String> shownRows(MainActivity main) {
        return rows(main.findViewById(R.id.recyclerview));
    }

    @Test
    public void searchFiltersItemsPurchasesAndSoldItems() {
        MainActivity main = startSignedIn().get();
        choose(main, Constants.ITEM);
        await(() -> shownRows(main).size() == 5);
        type(main, R.id.search, "TEA");
        assertEquals(1, shownRows(main).size());
        assertTrue(shownRows(main).get(0).startsWith("Green Tea|"));
        type(main, R.id.search, "");

        choose(main, Constants.PURCHASE);
        await(() -> shownRows(main).size() > 0);
        type(main, R.id.search, "farm");
        assertEquals(1, shownRows(main).size());
        assertTrue(shownRows(main).get(0).startsWith("Fresh Farms|"));
        type(main, R.id.search, "");
        assertEquals(2, shownRows(main).size());

        choose(main, Constants.REPORT);
        type(main, R.id.search, "ric");
        await(() -> main.findViewById(R.id.detailed_report_button_parent) != null);
        main.findViewById(R.id.detailed_report_button_parent).performClick();
        DetailedReportActivity detail = next(main, DetailedReportActivity.class);
        await(() -> rows(detail.findViewById(R.id.recyclerview)).size() == 1);
        assertTrue(rows(detail.findViewById(R.id.recyclerview)).get(0).startsWith("Rice [1]|"));
    }
}
