/*
 * Drives the item list and ItemActivity through the app's own UI, against the backend that AppTest
 * starts from stubs/shop.json. The tests cover adding, editing and deleting items, form checks,
 * barcode scans, fields shown by user type, and the PLU text call. Each test signs in through
 * itemList, which waits for the five items of that data, so row indexes name fixed items: 0 is
 * Rice, 2 is Soap and 3 is Green Tea. Changes are checked twice: in the list as soon as the form
 * closes, then again after a swipe reload from the backend.
 */
package com.selvoto.meezan.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.selvoto.meezan.android.activities.ItemActivity;
import com.selvoto.meezan.android.activities.MainActivity;
import com.selvoto.meezan.android.webservice.BaseResponseModel;
import com.selvoto.meezan.android.webservice.RetrofitManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemsTest extends AppTest {

    /** The item form's fields that only "standard" and "premium" users see. */
    private static final int[] COST_STOCK_TAX = {R.id.item_cost, R.id.item_stock, R.id.item_tax};

    /**
     * Waits for exactly five rows, the item count in the loaded data; a change to that count must
     * change this number.
     */
    private MainActivity itemList() {
        MainActivity main = startSignedIn().get();
        choose(main, Constants.ITEM);
        await(() -> rows(main.findViewById(R.id.recyclerview)).size() == 5);
        return main;
    }

    /**
     * The name is the text before the first "|", e.g. "Rice|Sold by|Kg|PLU|1" gives "Rice". A row
     * without "|" would throw.
     */
    private static List<String> names(MainActivity main) {
        List<String> rows = rows(main.findViewById(R.id.recyclerview));
        rows.replaceAll(row -> row.substring(0, row.indexOf('|')));
        return rows;
    }

    /** Opens the item of that row (or, for -1, the add button) in ItemActivity. */
    private static ItemActivity open(MainActivity main, int row) {
        // A row is a laid-out child of the list, and -1 clicks the floating add button instead.
        RecyclerView list = main.findViewById(R.id.recyclerview);
        (row < 0 ? main.findViewById(R.id.fab) : list.getChildAt(row)).performClick();
        return next(main, ItemActivity.class);
    }

    /** Reloads the list from the backend. */
    private static void reload(MainActivity main) throws Exception {
        // Reuses ReportTest's swipe helper; awaitLoaded then waits until the call's progress
        // dialog closes.
        ReportTest.swipe(main.findViewById(R.id.swipe_refresh_layout));
        awaitLoaded();
    }

    @Test
    public void itemListShowsTheShopsItems() {
        MainActivity main = itemList();
        assertEquals("Item", main.getSupportActionBar().getTitle());
        // A row reads: name, a label, unit, a PLU label, then the PLU number.
        assertEquals("Rice|Sold by|Kg|PLU|1", rows(main.findViewById(R.id.recyclerview)).get(0));
    }

    @Test
    public void addItem() throws Exception {
        MainActivity main = itemList();
        ItemActivity item = open(main, -1);
        // The default data signs in a "basic" user, for whom cost, stock and tax are hidden.
        for (int id : COST_STOCK_TAX) {
            assertEquals(View.GONE, item.findViewById(id).getVisibility());
        }
        type(item, R.id.item_name, "Tea Cups");
        type(item, R.id.price, "15");
        type(item, R.id.mrp, "18");
        ((RadioButton) item.findViewById(R.id.radioButtonPcs)).setChecked(true);
        item.findViewById(R.id.item_action_button).performClick();
        clickOk(awaitAlert("Item Tea Cups created."));
        assertTrue(item.isFinishing());
        // The new row is there at index 5 with PLU 6 before any reload, so the list was updated
        // locally; the reload then confirms the backend kept it.
        assertEquals("Tea Cups|Sold by|Pcs|PLU|6", rows(main.findViewById(R.id.recyclerview)).get(5));
        reload(main);
        assertEquals(6, names(main).size());
        assertEquals("Tea Cups", names(main).get(5));
    }

    /** Edits in a locale whose decimal separator is a comma; the form still saves. */
    @Test
    public void editItem() throws Exception {
        Locale locale = Locale.getDefault();
        // German formatting uses a comma as the decimal separator, yet the checks below expect
        // prices shown with a dot, as "30.00".
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity main = itemList();
            ItemActivity item = open(main, 2);
            assertEquals("Soap", text(item, R.id.item_name));
            assertEquals("30.00", text(item, R.id.price));
            assertEquals("32.00", text(item, R.id.mrp));
            assertEquals("24", text(item, R.id.item_stock));
            assertTrue(((RadioButton) item.findViewById(R.id.radioButtonPcs)).isChecked());
            type(item, R.id.item_name, "Soap Bar");
            item.findViewById(R.id.item_action_button).performClick();
            clickOk(awaitAlert("Item Soap Bar updated."));
            assertTrue(item.isFinishing());
            assertEquals("Soap Bar", names(main).get(2));
            reload(main);
            assertEquals("Soap Bar", names(main).get(2));
            // The MRP left untouched in the form is still 32.00 after a save under this locale.
            assertEquals("32.00", text(open(main, 2), R.id.mrp));
        } finally {
            // Restores the locale so later tests in the same JVM are not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void backOnItemNotFoundClosesTheForm() {
        MainActivity main = itemList();
        // No item has id 99 in the data, so the form's load ends in the not-found alert, and
        // pressing back on that alert must close the form.
        ItemActivity item = Robolectric.buildActivity(ItemActivity.class,
                new Intent(main, ItemActivity.class).putExtra(ItemActivity.ITEM_ID, 99)).setup().get();
        awaitAlert("Item not found. Try again.").onBackPressed();
        await(item::isFinishing);
    }

    @Test
    public void premiumUsersSeeCostStockAndTax() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/shop.json")), StandardCharsets.UTF_8);
        // Every "basic" in the JSON becomes "premium". This has to happen before itemList starts
        // the app, because sign-in reads the user type.
        restartBackend(new StringReader(data.replace("\"basic\"", "\"premium\"")));
        ItemActivity item = open(itemList(), -1);
        for (int id : COST_STOCK_TAX) {
            assertEquals(View.VISIBLE, item.findViewById(id).getVisibility());
        }
    }

    @Test
    public void deleteItemAsksFirst() throws Exception {
        MainActivity main = itemList();
        ItemActivity item = open(main, 3);
        Toolbar toolbar = item.findViewById(R.id.toolbar);
        await(() -> toolbar.getMenu().size() > 0);
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Answering No to the confirmation leaves the item and keeps the form open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(item.isFinishing());

        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // The prompt is "Delete <name> ?", with a space before the question mark.
        clickOk(awaitAlert("Delete Green Tea ?"));
        await(item::isFinishing);
        assertFalse(names(main).contains("Green Tea"));
        reload(main);
        // Five items less the deleted one leaves four.
        assertEquals(4, names(main).size());
        assertFalse(names(main).contains("Green Tea"));
    }

    @Test
    public void theBackendsRefusalIsShown() {
        MainActivity main = itemList();
        // Row 0 is Rice, which the backend refuses to delete; after the refusal alert the form is
        // still open.
        ItemActivity item = open(main, 0);
        ((Toolbar) item.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        clickOk(awaitAlert("Delete Rice ?"));
        awaitAlert("Rice is in a purchase and can't be deleted.");
        assertFalse(item.isFinishing());
    }

    @Test
    public void scanFillsTheEan() {
        MainActivity main = itemList();
        ItemActivity item = open(main, -1);
        item.findViewById(R.id.barcodeScannerButton).performClick();
        // The scan is started for a result with IntentIntegrator's request code. The test then
        // feeds back a result intent carrying SCAN_RESULT, and the form fills that text into the
        // EAN field.
        ShadowActivity.IntentForResult scan = shadowOf(item).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        shadowOf(item).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "5012345678900").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertEquals("5012345678900", text(item, R.id.ean));
    }

    @Test
    public void itemFormNeedsNamePricesAndUnit() {
        MainActivity main = itemList();
        ItemActivity item = open(main, -1);
        // An empty form marks name, price and MRP with errors. The unit error goes to a separate
        // text view, since the unit is chosen with radio buttons.
        item.findViewById(R.id.item_action_button).performClick();
        String required = item.getString(R.string.error_field_required);
        assertEquals(required, ((android.widget.EditText) item.findViewById(R.id.item_name)).getError().toString());
        assertEquals(required, ((android.widget.EditText) item.findViewById(R.id.price)).getError().toString());
        assertEquals(required, ((android.widget.EditText) item.findViewById(R.id.mrp)).getError().toString());
        assertEquals(required, text(item, R.id.error_item_unit));

        type(item, R.id.item_name, "Tea Cups");
        // "1,5" is rejected as an invalid price, while the unit error clears once a radio button
        // is checked; no alert appears.
        type(item, R.id.price, "1,5");
        type(item, R.id.mrp, "18");
        ((RadioButton) item.findViewById(R.id.radioButtonKg)).setChecked(true);
        item.findViewById(R.id.item_action_button).performClick();
        assertEquals(item.getString(R.string.error_invalid_price), ((android.widget.EditText) item.findViewById(R.id.price)).getError().toString());
        assertEquals("", text(item, R.id.error_item_unit));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pluTextIsUpdatedForAKnownItem() {
        MainActivity main = startSignedIn().get();
        List<BaseResponseModel> answers = new ArrayList<>();
        // Records each answer in order; a failure rethrows the RetrofitError instead of recording
        // it.
        Callback<BaseResponseModel> callback = new Callback<BaseResponseModel>() {
            @Override
            public void success(BaseResponseModel answer, Response response) {
                answers.add(answer);
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        };
        RetrofitManager.getInstance(main).updatePluTxt(3, callback);
        // Each answer is awaited before the next call, so answers.get(0) belongs to id 3 (Soap)
        // and answers.get(1) to id 99, which the backend does not treat as a success.
        await(() -> answers.size() == 1);
        RetrofitManager.getInstance(main).updatePluTxt(99, callback);
        await(() -> answers.size() == 2);
        assertEquals("200|PLU text of Soap updated.", answers.get(0).getStatus() + "|" + answers.get(0).getMessage());
        assertFalse(RetrofitManager.isApiSuccessfull(answers.get(1)));
    }
}
