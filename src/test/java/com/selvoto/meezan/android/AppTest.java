package com.selvoto.meezan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvoto.meezan.android.activities.LoginActivity;
import com.selvoto.meezan.android.activities.MainActivity;
import com.selvoto.meezan.android.utilities.ItemsManager;
import com.selvoto.meezan.android.utilities.ProgressDialogManager;
import com.selvoto.meezan.android.utilities.PurchaseManager;
import com.selvoto.meezan.android.utilities.ReportManager;
import com.selvoto.meezan.android.utilities.SharedPreferenceManager;
import com.selvoto.meezan.android.webservice.RetrofitManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import shopbackend.ShopBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: each test gets a fresh backend stand-in on 127.0.0.1 and fresh app singletons, and
 * drives the app through its screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ShopBackend backend;

    @Before
    public void startBackend() throws Exception {
        for (Class<?> manager : new Class<?>[]{ItemsManager.class, PurchaseManager.class,
                ReportManager.class, SharedPreferenceManager.class}) {
            setStatic(manager, "ourInstance", null);
        }
        setStatic(ProgressDialogManager.class, "instance", null);
        setStatic(RetrofitManager.class, "retrofitClientInterface", null);
        setStatic(RetrofitManager.class, "token", "");
        try (Reader data = new FileReader("stubs/shop.json")) {
            backend = new ShopBackend(data);
        }
        System.setProperty("backend.url", "http://127.0.0.1:" + backend.start(0));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Replaces the backend stand-in with one that loads the given data, before the app starts. */
    protected void restartBackend(Reader data) throws Exception {
        backend.stop();
        backend = new ShopBackend(data);
        System.setProperty("backend.url", "http://127.0.0.1:" + backend.start(0));
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app and signs in on its sign-in screen; the sales report is then shown. */
    protected ActivityController<MainActivity> startSignedIn() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        signIn(next(main.get(), LoginActivity.class), "shop1234");
        main.pause().resume();
        awaitReport(main.get());
        return main;
    }

    /** Waits until the sales report shows its figures. */
    protected static void awaitReport(MainActivity main) {
        await(() -> main.findViewById(R.id.sales_count) != null && !text(main, R.id.sales_count).isEmpty());
    }

    /** Types the stand-in's user name and the given password, and signs in. */
    protected void signIn(LoginActivity login, String password) {
        type(login, R.id.username, "keeper");
        type(login, R.id.password, password);
        login.findViewById(R.id.sign_in_button).performClick();
        await(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /** The activity that the given one started last, started in turn. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, as the app's answers come on it. */
    protected static void await(BooleanSupplier condition) {
        await(condition, 500);
    }

    /** The same, for up to that many turns of at least 20 ms. */
    protected static void await(BooleanSupplier condition, int turns) {
        for (int i = 0; i < turns; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits until an alert dialog shows the message, and answers it. */
    protected static AlertDialog awaitAlert(String message) {
        await(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && alert.isShowing() && message.equals(shadowOf(alert).getMessage().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until the progress dialog of a call is gone. */
    protected static void awaitLoaded() {
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Chooses the toolbar's menu item with that title. */
    protected static void choose(Activity activity, String title) {
        await(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size() > 0);
        android.view.Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        fail("no menu item " + title);
    }

    protected static void clickOk(AlertDialog alert) {
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows that a list shows, each as its shown texts joined by "|"; blank rows left out. */
    protected static List<String> rows(RecyclerView list) {
        int width = list.getWidth() > 0 ? list.getWidth() : 1080;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = texts(list.getChildAt(i));
            if (!row.isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().trim();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.append(texts.length() > 0 ? "|" : "").append(text);
            }
        }
        return texts.toString();
    }
}
