/*
 * Hosts five screen fragments in R.id.container and, on each resume, uses the stored perishable
 * token to pick one of three cases. An empty token sends the user to LoginActivity. A token
 * different from the one the shown screen was loaded with counts as a new sign-in, which clears
 * the lists cached by ItemsManager, PurchaseManager and ReportManager. The same token leaves the
 * screen alone. Menu ids 0–4 are screen indexes, while 5 and 6 open the change-password screen and
 * sign out. The toolbar's search field pushes each edit's text to the three managers.
 */
package com.selvoto.meezan.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.fragments.ItemsListFragment;
import com.selvoto.meezan.android.fragments.PriceListFragment;
import com.selvoto.meezan.android.fragments.PurchaseListFragment;
import com.selvoto.meezan.android.fragments.ReportFragment;
import com.selvoto.meezan.android.fragments.StockListFragment;
import com.selvoto.meezan.android.utilities.ItemsManager;
import com.selvoto.meezan.android.utilities.PurchaseManager;
import com.selvoto.meezan.android.utilities.ReportManager;
import com.selvoto.meezan.android.utilities.SharedPreferenceManager;

/**
 * The start: sends a user who is not signed in to LoginActivity, otherwise shows one of the five
 * screens, chosen from the toolbar's menu. The toolbar's search field filters the managers' lists.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * One instance a screen, kept so that a screen shown again reuses its adapter.
     */
    private final Fragment[] screens = {new ReportFragment(), new PurchaseListFragment(),
            new StockListFragment(), new ItemsListFragment(), new PriceListFragment()};
    /**
     * Same order as screens: an index is both the menu item's id and the screen it shows.
     */
    private final String[] screenTitles = {Constants.REPORT, Constants.PURCHASE, Constants.STOCK,
            Constants.ITEM, Constants.PRICE};
    /**
     * Chosen above the screen indexes 0–4 so the id < screens.length test in onOptionsItemSelected
     * does not catch them; a sixth screen would collide with 5.
     */
    private static final int MENU_CHANGE_PASSWORD = 5;
    private static final int MENU_SIGN_OUT = 6;
    /**
     * Not reset on sign-out, so the same screen comes back after the next sign-in.
     */
    private int screen = 0;
    /**
     * The token that the shown screen was loaded with; another one means a new sign-in.
     */
    private String signedInToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The key goes to all three managers whatever screen is shown, so the filter still
                // holds after switching screens.
                String key = s.toString();
                ItemsManager.getInstance(MainActivity.this).setSearchKey(key);
                PurchaseManager.getInstance(MainActivity.this).setSearchKey(key);
                ReportManager.getInstance(MainActivity.this).setSearchKey(key);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Public, because SharedPreferenceManager calls it after an expired sign-in.
     */
    @Override
    public void onResume() {
        super.onResume();
        String token = SharedPreferenceManager.getInstance(this).getPerishableToken();
        // An empty stored token is treated as signed out.
        if (token.equals("")) {
            // No screen stays behind the sign-in screen; it is shown afresh after signing in.
            if (screens[screen].isAdded()) {
                // Only an attached screen is removed; on a first start nothing is in the container
                // yet.
                getSupportFragmentManager().beginTransaction().remove(screens[screen]).commit();
            }
            startActivity(new Intent(this, LoginActivity.class));
        } else if (!token.equals(signedInToken)) {
            // signedInToken is null only before this activity's first load, so that first load
            // skips the clearing.
            if (signedInToken != null) {
                // A new sign-in: nothing cached for the last one is shown.
                ItemsManager.getInstance(this).clearItems();
                PurchaseManager.getInstance(this).clearPurchases();
                ReportManager.getInstance(this).clearDetailedReport();
                ReportManager.getInstance(this).refreshReport();
            }
            // Stored before showing, so a later resume with the same token, e.g. back from
            // ChangePasswordActivity, neither clears nor reloads.
            signedInToken = token;
            showScreen(screen);
        }
    }

    private void showScreen(int index) {
        screen = index;
        // replace puts the kept instance back, whatever was in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screens[index]).commit();
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void resetActionBarTitle() {
        // Falls back to the shop name stored at sign-in.
        setActionBarTitle(SharedPreferenceManager.getInstance(this).getShopName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < screenTitles.length; i++) {
            menu.add(Menu.NONE, i, i, screenTitles[i]);
        }
        // The order values equal the ids, so these two are listed after the five screens.
        menu.add(Menu.NONE, MENU_CHANGE_PASSWORD, MENU_CHANGE_PASSWORD, R.string.title_activity_change_password);
        menu.add(Menu.NONE, MENU_SIGN_OUT, MENU_SIGN_OUT, "Sign out");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id < screens.length) {
            showScreen(id);
        } else if (id == MENU_CHANGE_PASSWORD) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
        } else if (id == MENU_SIGN_OUT) {
            SharedPreferenceManager.getInstance(this).clearSharedPreferences();
            // Called directly: with the preferences cleared it finds an empty token, removes the
            // shown screen and opens LoginActivity.
            onResume();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
