/*
 * Tests the purchase list and the screens reached from it: a form for creating or editing a
 * purchase, and a preview that the form opens, whose button creates or updates the purchase.
 * Helpers open the list and wait until both its two purchases and the item list have loaded. They
 * also open a new form and wait for its item suggestions, fill one item row, and flatten the
 * preview into pipe-joined row texts. Tests cover ordering, the create and update round trips, a
 * line whose item has no name, and the form's field checks.
 */
package com.selvoto.meezan.android;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.selvoto.meezan.android.activities.MainActivity;
import com.selvoto.meezan.android.activities.PurchaseActivity;
import com.selvoto.meezan.android.activities.PurchasePreviewActivity;
import com.selvoto.meezan.android.utilities.ItemsManager;

import org.junit.Test;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PurchasesTest extends AppTest {

    private MainActivity purchaseList() {
        MainActivity main = startSignedIn().get();
        choose(main, Constants.PURCHASE);
        // Waiting for the item list as well keeps the form opened next from starting without
        // items.
        await(() -> rows(main.findViewById(R.id.recyclerview)).size() == 2
                && ItemsManager.getInstance(main).getItemList() != null);
        return main;
    }

    private static PurchaseActivity newPurchase(MainActivity main) {
        main.findViewById(R.id.fab_purchase_list_fragment).performClick();
        PurchaseActivity purchase = next(main, PurchaseActivity.class);
        // Five suggestions in the first row's item field show that the items have reached the
        // form.
        await(() -> item(purchase, 0).getAdapter().getCount() == 5);
        return purchase;
    }

    private static View row(PurchaseActivity purchase, int row) {
        return ((ViewGroup) purchase.findViewById(R.id.purchase_items_parent_view)).getChildAt(row);
    }

    private static AutoCompleteTextView item(PurchaseActivity purchase, int row) {
        return row(purchase, row).findViewById(R.id.item);
    }

    private static void fillRow(PurchaseActivity purchase, int row, String item, String quantity, String rate) {
        item(purchase, row).setText(item);
        ((TextView) row(purchase, row).findViewById(R.id.quantity)).setText(quantity);
        ((TextView) row(purchase, row).findViewById(R.id.cost)).setText(rate);
    }

    /** The preview's rows: header, items, total. */
    private static List<String> previewRows(PurchasePreviewActivity preview) {
        // Each cell is trimmed and followed by '|', so a blank cell still leaves its separator, as
        // with the total row's empty rate.
        ViewGroup rows = preview.findViewById(R.id.purchase_items_parent_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : new int[]{R.id.item, R.id.quantity, R.id.cost, R.id.total}) {
                row.append(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString().trim()).append('|');
            }
            texts.add(row.toString());
        }
        return texts;
    }

    @Test
    public void purchaseListShowsNewestFirstAndOpensAPreview() {
        MainActivity main = purchaseList();
        assertEquals("Purchase", main.getSupportActionBar().getTitle());
        List<String> rows = rows(main.findViewById(R.id.recyclerview));
        // The first row's date is matched loosely but its time and amount exactly; its 960 is the
        // single line's 12 × 80.
        assertTrue(rows.get(0), rows.get(0).matches("Fresh Farms\\|purchased on [0-9/]+ at 10:30 AM\\.\\|INR\\|960\\.0"));
        assertTrue(rows.get(1).startsWith("Metro Wholesale|"));

        ((RecyclerView) main.findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        PurchasePreviewActivity preview = next(main, PurchasePreviewActivity.class);
        assertEquals("2", text(preview, R.id.id_view));
        assertEquals("Fresh Farms", text(preview, R.id.vendor_view));
        assertEquals("Lentils (plu: 5)|12.000|80.00|960.00|", previewRows(preview).get(1));
        // A saved purchase's preview offers editing rather than creating.
        assertEquals(preview.getString(R.string.action_edit_purchase), text(preview, R.id.create_purchase_button));
    }

    @Test
    public void newPurchaseIsPreviewedAndCreated() {
        MainActivity main = purchaseList();
        PurchaseActivity purchase = newPurchase(main);
        type(purchase, R.id.vendor_view, "Daily Dairy");
        type(purchase, R.id.bill_date_view, "16/12/2026");
        fillRow(purchase, 0, "Soap (plu: 3)", "2.5", "40");
        purchase.findViewById(R.id.add_new_item_button).performClick();
        // This item name's case differs from the other row's lower-case plu, yet the preview still
        // opens.
        fillRow(purchase, 1, "rice (PLU: 1)", "10", "50");
        purchase.findViewById(R.id.create_purchase_button).performClick();

        PurchasePreviewActivity preview = next(purchase, PurchasePreviewActivity.class);
        List<String> rows = previewRows(preview);
        assertEquals("Item|Qty|Rate|Total|", rows.get(0));
        assertEquals("Soap (plu: 3)|2.500|40.00|100.00|", rows.get(1));
        // The total row sums the quantities 2.5 + 10 = 12.50 and the line totals 2.5 × 40 + 10 ×
        // 50 = 100 + 500 = 600, leaving the rate cell empty.
        assertEquals("Total|12.50||600.00|", rows.get(3));

        preview.findViewById(R.id.create_purchase_button).performClick();
        clickOk(awaitAlert("Purchase from Daily Dairy created."));
        assertTrue(preview.isFinishing());
        // Creating closes both the preview and the form, and the list then shows three purchases
        // with the new one first.
        assertTrue(purchase.isFinishing());
        List<String> list = rows(main.findViewById(R.id.recyclerview));
        assertEquals(3, list.size());
        assertTrue(list.get(0), list.get(0).startsWith("Daily Dairy|") && list.get(0).endsWith("|INR|600.0"));
    }

    @Test
    public void savedPurchaseIsEditedAndUpdated() {
        MainActivity main = purchaseList();
        ((RecyclerView) main.findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        PurchasePreviewActivity preview = next(main, PurchasePreviewActivity.class);
        preview.findViewById(R.id.create_purchase_button).performClick();

        PurchaseActivity purchase = next(preview, PurchaseActivity.class);
        assertEquals("Fresh Farms", text(purchase, R.id.vendor_view));
        assertEquals("Lentils (plu: 5)", item(purchase, 0).getText().toString());
        // When an existing purchase is edited, no new line can be added.
        assertEquals(View.GONE, purchase.findViewById(R.id.add_new_item_button).getVisibility());
        ((TextView) row(purchase, 0).findViewById(R.id.quantity)).setText("15");
        // The form shows the stored bill date, two days back, with unpadded day and month, unlike
        // the padded dates of the report screen.
        assertEquals(DateTimeFormatter.ofPattern("d/M/yyyy").format(LocalDate.now().minusDays(2)),
                text(purchase, R.id.bill_date_view));
        purchase.findViewById(R.id.create_purchase_button).performClick();

        PurchasePreviewActivity update = next(purchase, PurchasePreviewActivity.class);
        assertEquals(update.getString(R.string.action_update_purchase), text(update, R.id.create_purchase_button));
        // With one line, the total row sits at index 2; 15 × 80 = 1200.
        assertEquals("Total|15.00||1200.00|", previewRows(update).get(2));
        update.findViewById(R.id.create_purchase_button).performClick();
        clickOk(awaitAlert("Purchase from Fresh Farms updated."));
        assertTrue(update.isFinishing());
        assertTrue(purchase.isFinishing());
        assertTrue(rows(main.findViewById(R.id.recyclerview)).get(0).endsWith("|INR|1200.0"));
        ((RecyclerView) main.findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        assertEquals("Lentils (plu: 5)|15.000|80.00|1200.00|", previewRows(next(main, PurchasePreviewActivity.class)).get(1));
    }

    @Test
    public void aPurchaseOfAnItemNoLongerListedStillShows() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/shop.json")), StandardCharsets.UTF_8);
        // Adds a second line after the line with quantity 12 and rate 80, pointing at item id 9.
        // The expected blank name shows that the preview keeps a line whose item it cannot name,
        // with 1 × 8 = 8.00.
        restartBackend(new StringReader(data.replace("\"quantity\": 12.0, \"rate\": 80.0}",
                "\"quantity\": 12.0, \"rate\": 80.0}, {\"id\": 4, \"item\": 9, \"quantity\": 1.0, \"rate\": 8.0}")));
        MainActivity main = purchaseList();
        ((RecyclerView) main.findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        List<String> rows = previewRows(next(main, PurchasePreviewActivity.class));
        assertEquals("Lentils (plu: 5)|12.000|80.00|960.00|", rows.get(1));
        assertEquals("|1.000|8.00|8.00|", rows.get(2));
    }

    @Test
    public void aPurchaseNamesNoItemBeforeTheItemsLoad() {
        MainActivity main = startSignedIn().get();
        // With the backend stopped first, neither the list nor the form can load items, and each
        // reports the HTTP error.
        backend.stop();
        choose(main, Constants.PURCHASE);
        clickOk(awaitAlert(Constants.HTTP_ERROR_MESSAGE));
        main.findViewById(R.id.fab_purchase_list_fragment).performClick();
        PurchaseActivity purchase = next(main, PurchaseActivity.class);
        clickOk(awaitAlert(Constants.HTTP_ERROR_MESSAGE));
        type(purchase, R.id.vendor_view, "Daily Dairy");
        type(purchase, R.id.bill_date_view, "16/12/2026");
        fillRow(purchase, 0, "Soap (plu: 3)", "1", "40");
        purchase.findViewById(R.id.create_purchase_button).performClick();
        // Without loaded items, even a well-formed item name is rejected.
        assertEquals(purchase.getString(R.string.error_invalid_item_name), item(purchase, 0).getError().toString());
    }

    @Test
    public void purchaseFormNeedsVendorKnownItemsAndABillDate() {
        MainActivity main = purchaseList();
        PurchaseActivity purchase = newPurchase(main);
        purchase.findViewById(R.id.create_purchase_button).performClick();
        assertEquals(purchase.getString(R.string.error_field_required),
                ((TextView) purchase.findViewById(R.id.vendor_view)).getError().toString());

        type(purchase, R.id.vendor_view, "Daily Dairy");
        // A name without the plu part is not accepted as an item, and an empty quantity is flagged
        // as required.
        fillRow(purchase, 0, "Soap", "", "40");
        purchase.findViewById(R.id.create_purchase_button).performClick();
        assertEquals(purchase.getString(R.string.error_invalid_item_name), item(purchase, 0).getError().toString());
        assertEquals(purchase.getString(R.string.error_field_required),
                ((TextView) row(purchase, 0).findViewById(R.id.quantity)).getError().toString());

        fillRow(purchase, 0, "Soap (plu: 3)", "1", "40");
        purchase.findViewById(R.id.create_purchase_button).performClick();
        assertTrue(((TextView) purchase.findViewById(R.id.bill_date_view)).getError() != null);
        // A month of 13 is rejected, just as a missing bill date was.
        type(purchase, R.id.bill_date_view, "16/13/2026");
        purchase.findViewById(R.id.create_purchase_button).performClick();
        assertTrue(((TextView) purchase.findViewById(R.id.bill_date_view)).getError() != null);
        // The other date field is checked as well when filled. It is emptied afterwards, since
        // leaving it empty lets the form through.
        type(purchase, R.id.date_view, "16/13/2026");
        type(purchase, R.id.bill_date_view, "16/12/2026");
        purchase.findViewById(R.id.create_purchase_button).performClick();
        assertTrue(((TextView) purchase.findViewById(R.id.date_view)).getError() != null);
        type(purchase, R.id.date_view, "");

        // A row added and then removed leaves the preview with a header, one item and a total:
        // three rows.
        purchase.findViewById(R.id.add_new_item_button).performClick();
        row(purchase, 1).findViewById(R.id.remove_item_button).performClick();
        type(purchase, R.id.bill_date_view, "16/12/2026");
        purchase.findViewById(R.id.create_purchase_button).performClick();
        assertNull(((TextView) purchase.findViewById(R.id.bill_date_view)).getError());
        assertEquals(3, previewRows(next(purchase, PurchasePreviewActivity.class)).size());
    }
}
