/*
 * Reads and writes the signed-in user's token, shop name, user type, currency, names and mobile
 * number in the app's default SharedPreferences. It also handles a rejected token. Writes use
 * apply, so the in-memory values change at once and the disk write finishes in the background.
 * invalidTokenDetected blanks the token, clears the caches held by the item, report and purchase
 * managers, and shows an alert whose button steers the current screen. As in ReportManager, the
 * single instance keeps the context of the latest getInstance call.
 */
package com.selvoto.meezan.android.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.activities.MainActivity;

public class SharedPreferenceManager {

    private SharedPreferences sharedPreferences;
    /**
     * Used for the shop-name default and for the token alert. Replaced on each getInstance call.
     */
    private Context context;

    private static SharedPreferenceManager ourInstance;
    /**
     * The preferences are bound once, from the first caller's context. Later calls only replace
     * the context.
     */
    public static SharedPreferenceManager getInstance(Context context) {
        if(ourInstance == null) {
            SharedPreferenceManager.ourInstance = new SharedPreferenceManager(context);
        }
        ourInstance.context = context;
        return ourInstance;
    }

    private SharedPreferenceManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void storePerishableToken(String perishableToken) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.PERISHABLE_TOKEN, perishableToken);
        editor.apply();
    }

    /**
     * Returns "" both when no token was ever stored and after the token is blanked, so callers
     * cannot tell the two apart.
     */
    public String getPerishableToken() {
        return sharedPreferences.getString(Constants.PERISHABLE_TOKEN, "");
    }

    public void storeShopName(String shopName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.SHOP_NAME, shopName);
        editor.apply();
    }

    public String getShopName() {
        // The app name is returned only when the key is absent. After clearSharedPreferences the
        // stored "" is returned instead.
        return sharedPreferences.getString(Constants.SHOP_NAME, context.getResources().getString(R.string.app_name));
    }

    public void storeUserType(String userType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.USER_TYPE, userType);
        editor.apply();
    }

    public String getUserType() {
        // The basic type is the default only when the key is absent. After clearSharedPreferences
        // this returns "".
        return sharedPreferences.getString(Constants.USER_TYPE, Constants.USER_TYPE_BASIC);
    }


    public void storeUserCurrency(String userCurrency) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.USER_CURRENCY, userCurrency);
        editor.apply();
    }

    public String getUserCurrency() {
        return sharedPreferences.getString(Constants.USER_CURRENCY, "");
    }

    public void storeUserFirstName(String userFirstName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.USER_FIRST_NAME, userFirstName);
        editor.apply();
    }

    public String getUserFirstName() {
        return sharedPreferences.getString(Constants.USER_FIRST_NAME, "");
    }

    public void storeUserLastName(String userLastName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.USER_LAST_NAME, userLastName);
        editor.apply();
    }

    public String getUserLastName() {
        return sharedPreferences.getString(Constants.USER_LAST_NAME, "");
    }

    /**
     * Joins the names with a space, so with neither name stored the result is " ".
     */
    public String getNameOfUser() {
        return sharedPreferences.getString(Constants.USER_FIRST_NAME, "") + " " +
                sharedPreferences.getString(Constants.USER_LAST_NAME, "");
    }

    public void storeUserMobile(String userMobile) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.USER_MOBILE, userMobile);
        editor.apply();
    }

    public String getUserMobile() {
        return sharedPreferences.getString(Constants.USER_MOBILE, "");
    }

    /**
     * Resets only the token, shop name and user type, writing "" instead of removing them.
     * Currency, names and mobile number stay stored.
     */
    public void clearSharedPreferences() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.PERISHABLE_TOKEN, "");
        editor.putString(Constants.SHOP_NAME, "");
        editor.putString(Constants.USER_TYPE, "");
        editor.apply();
    }

    public void invalidTokenDetected() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.PERISHABLE_TOKEN, "");
        editor.apply();
        // The caches are cleared before the alert appears, so any screen that fetches again will
        // do so.
        ItemsManager.getInstance(context).clearItems();
        ReportManager.getInstance(context).clearDetailedReport();
        PurchaseManager.getInstance(context).clearPurchases();
        // The dialog's button acts on the screen that showed it, even if another one has called
        // getInstance since.
        final Context context = this.context;
        // Built on the captured context, which must be an Activity for the cast in the click
        // handler.
        new AlertDialog.Builder(context)
                .setTitle(Constants.HTTP_ERROR_TITLE)
                .setMessage(Constants.HTTP_ERROR_INVALID_ACCESS_TOKEN)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Behavior depends on the activity's simple class name. MainActivity has
                        // onResume re-run, LoginActivity stays open, and any other activity is
                        // finished. The showing context must be an Activity here.
                        if (context.getClass().getSimpleName().equals(Constants.ACTIVITY_MAIN)) {
                            ((MainActivity) context).onResume();
                        } else {
                            if(!context.getClass().getSimpleName().equals(Constants.ACTIVITY_LOGIN)) {
                                ((Activity) context).finish();
                            }
                        }
                    }
                }).create().show();
    }
}
