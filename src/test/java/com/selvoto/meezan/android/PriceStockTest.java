/*
 * Tests the price and stock lists on the main screen. Each test opens one list, waits for its five
 * item rows and edits row fields. It then checks whether the save button shows, the count in the
 * save alert and what a reload returns. Edits set the text between gaining and losing focus, as a
 * user would, and reloads call the list's swipe refresh directly.
 */
package com.selvoto.meezan.android;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selvoto.meezan.android.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class PriceStockTest extends AppTest {

    /**
     * Opens the list by its menu title and waits for all five rows, so the row indexes 0 to 4 used
     * later exist.
     */
    private MainActivity screen(String title) {
        MainActivity main = startSignedIn().get();
        choose(main, title);
        await(() -> rows(main.findViewById(R.id.recyclerview)).size() == 5);
        return main;
    }

    /** Types a value into the row's edit field (price or stock) and leaves it. */
    private static void edit(MainActivity main, int row, int field, String value) {
        RecyclerView list = main.findViewById(R.id.recyclerview);
        EditText edit = list.getChildAt(row).findViewById(field);
        edit.requestFocus();
        edit.setText(value);
        edit.clearFocus();
    }

    private static boolean fabShown(MainActivity main) {
        // Runs main-looper tasks due within one second, so a delayed show or hide of the button
        // has settled before its visibility is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return main.findViewById(R.id.fab).getVisibility() == View.VISIBLE;
    }

    /**
     * Reloads through the swipe listener, so the returned rows reflect what the backend saved
     * rather than the edited fields.
     */
    private static List<String> reloaded(MainActivity main) throws Exception {
        ReportTest.swipe(main.findViewById(R.id.swipe_refresh_layout));
        awaitLoaded();
        return rows(main.findViewById(R.id.recyclerview));
    }

    @Test
    public void changedPricesAreSaved() throws Exception {
        MainActivity main = screen(Constants.PRICE);
        assertEquals("Rice|PLU|1|INR|60.00", rows(main.findViewById(R.id.recyclerview)).get(0));
        edit(main, 0, R.id.price_view, "65");
        main.findViewById(R.id.fab).performClick();
        awaitAlert("1 item(s) updated.");
        assertEquals("Rice|PLU|1|INR|65.00", reloaded(main).get(0));
    }

    @Test
    public void aFieldSavedWhileEditingWritesIntoNoOtherRow() {
        MainActivity main = screen(Constants.PRICE);
        RecyclerView list = main.findViewById(R.id.recyclerview);
        View savedRow = list.getChildAt(0);
        EditText saved = savedRow.findViewById(R.id.price_view);
        saved.requestFocus();
        saved.setText("65");
        main.findViewById(R.id.fab).performClick();
        clickOk(awaitAlert("1 item(s) updated."));
        awaitLoaded();

        // Focusing row 1 takes focus from the saved field. The saved holder is then rebound to
        // item 3 and row 1 is left. The asserts check that row 1 keeps its own price and that no
        // change is pending.
        EditText next = list.getChildAt(1).findViewById(R.id.price_view);
        next.requestFocus();
        // Scrolling binds the saved row's holder to another item.
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.getChildViewHolder(savedRow), 3);
        next.clearFocus();
        assertEquals("45.00", next.getText().toString());
        assertEquals(false, fabShown(main));
    }

    @Test
    public void onlyANewPositivePriceCountsAsAChange() {
        MainActivity main = screen(Constants.PRICE);
        // 60 equals row 0's loaded price and 0 is not positive, so neither counts and the button
        // stays hidden. 31.5 on row 2 shows the button, and setting 30 hides it again, so a change
        // is judged against the loaded value.
        edit(main, 0, R.id.price_view, "60");
        edit(main, 1, R.id.price_view, "0");
        assertEquals(false, fabShown(main));
        edit(main, 2, R.id.price_view, "31.5");
        assertEquals(true, fabShown(main));
        edit(main, 2, R.id.price_view, "30");
        assertEquals(false, fabShown(main));
    }

    @Test
    public void stockFiltersBySign() {
        MainActivity main = screen(Constants.STOCK);
        ((CheckBox) main.findViewById(R.id.positive)).setChecked(true);
        assertEquals("Rice|PLU|1|40.500", rows(main.findViewById(R.id.recyclerview)).get(0));
        assertEquals(3, rows(main.findViewById(R.id.recyclerview)).size());
        ((CheckBox) main.findViewById(R.id.positive)).setChecked(false);
        ((CheckBox) main.findViewById(R.id.zero)).setChecked(true);
        assertEquals("[Sugar|PLU|2|0.000]", rows(main.findViewById(R.id.recyclerview)).toString());
        ((CheckBox) main.findViewById(R.id.negative)).setChecked(true);
        assertEquals("[Sugar|PLU|2|0.000, Green Tea|PLU|4|-2.000]", rows(main.findViewById(R.id.recyclerview)).toString());
        ((CheckBox) main.findViewById(R.id.positive)).setChecked(true);
        assertEquals(5, rows(main.findViewById(R.id.recyclerview)).size());
    }

    @Test
    public void changedStockIsSavedAfterConfirming() throws Exception {
        MainActivity main = screen(Constants.STOCK);
        edit(main, 2, R.id.stock_view, "30");
        // Row 3 already holds -2, so only row 2's edit is a change, which is why the alert counts
        // one item.
        edit(main, 3, R.id.stock_view, "-2");
        main.findViewById(R.id.fab).performClick();
        clickOk(awaitAlert(Constants.CONFIRM_STOCK_UPDATE_MESSAGE));
        awaitAlert("1 item(s) updated.");
        List<String> rows = reloaded(main);
        assertEquals("Soap|PLU|3|30.000", rows.get(2));
        assertEquals("Green Tea|PLU|4|-2.000", rows.get(3));
    }

    @Test
    public void stockChangesHiddenByTheFilterAreSavedToo() throws Exception {
        MainActivity main = screen(Constants.STOCK);
        edit(main, 0, R.id.stock_view, "50");
        ((CheckBox) main.findViewById(R.id.zero)).setChecked(true);
        assertEquals("[Sugar|PLU|2|0.000]", rows(main.findViewById(R.id.recyclerview)).toString());
        // Index 0 is now the zero-stock row shown under the filter, while the earlier edit to the
        // first row is hidden; the alert's count of two shows the hidden edit is saved too.
        edit(main, 0, R.id.stock_view, "5");
        main.findViewById(R.id.fab).performClick();
        clickOk(awaitAlert(Constants.CONFIRM_STOCK_UPDATE_MESSAGE));
        awaitAlert("2 item(s) updated.");
        ((CheckBox) main.findViewById(R.id.zero)).setChecked(false);
        List<String> rows = reloaded(main);
        assertEquals("Rice|PLU|1|50.000", rows.get(0));
        assertEquals("Sugar|PLU|2|5.000", rows.get(1));
    }
}
