package com.selvoto.meezan.android;

import android.widget.EditText;

import com.selvoto.meezan.android.activities.LoginActivity;
import com.selvoto.meezan.android.activities.MainActivity;
import com.selvoto.meezan.android.utilities.ItemsManager;
import com.selvoto.meezan.android.utilities.SharedPreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTest {

    @Test
    public void signInShowsTheShopsReport() {
        MainActivity main = startSignedIn().get();
        assertEquals("Green Corner Store", main.getSupportActionBar().getTitle());
        assertEquals("Hi, Asha Rao", text(main, R.id.user_name_on_banner_img));
        assertEquals("INR", text(main, R.id.currency_view));
    }

    @Test
    public void emptyFieldsOrAWrongPasswordShowAnError() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = next(main.get(), LoginActivity.class);
        login.findViewById(R.id.sign_in_button).performClick();
        String required = login.getString(R.string.error_field_required);
        assertEquals(required, ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertEquals(required, ((EditText) login.findViewById(R.id.password)).getError().toString());

        signIn(login, "wrong");
        awaitAlert("Invalid username or password.");
        assertFalse(login.isFinishing());
        assertEquals("", SharedPreferenceManager.getInstance(login).getPerishableToken());
    }

    @Test
    public void aBackendThatNeverAnswersEndsInAnError() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("backend.url", "http://127.0.0.1:" + silent.getLocalPort());
            LoginActivity login = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
            type(login, R.id.username, "keeper");
            type(login, R.id.password, "shop1234");
            login.findViewById(R.id.sign_in_button).performClick();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
            awaitAlert(Constants.HTTP_ERROR_MESSAGE);
        }
    }

    @Test
    public void signOutLeadsToSignInAndBack() {
        ActivityController<MainActivity> controller = startSignedIn();
        MainActivity main = controller.get();
        choose(main, "Sign out");
        assertEquals("", SharedPreferenceManager.getInstance(main).getPerishableToken());
        signIn(next(main, LoginActivity.class), "shop1234");
        controller.pause().resume();
        awaitReport(main);
        assertEquals("Green Corner Store", main.getSupportActionBar().getTitle());
    }

    @Test
    public void anExpiredSignInLeadsBackToSignIn() {
        ActivityController<MainActivity> controller = startSignedIn();
        MainActivity main = controller.get();
        choose(main, Constants.PURCHASE);
        await(() -> rows(main.findViewById(R.id.recyclerview)).size() == 2);
        choose(main, Constants.ITEM);
        await(() -> rows(main.findViewById(R.id.recyclerview)).size() == 5);

        SharedPreferenceManager.getInstance(main).storePerishableToken("expired");
        ItemsManager.getInstance(main).refreshItemList();
        clickOk(awaitAlert(Constants.HTTP_ERROR_INVALID_ACCESS_TOKEN));
        assertEquals("", SharedPreferenceManager.getInstance(main).getPerishableToken());
        assertNull(ItemsManager.getInstance(main).getItemList());

        signIn(next(main, LoginActivity.class), "shop1234");
        controller.pause().resume();
        await(() -> rows(main.findViewById(R.id.recyclerview)).size() == 5);
        assertTrue(main.findViewById(R.id.fab).isShown());
    }
}
