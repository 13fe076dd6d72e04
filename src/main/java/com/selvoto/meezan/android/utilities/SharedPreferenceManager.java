package com.selvoto.meezan.android.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.activities.MainActivity;

/**
 * Singleton over the default SharedPreferences. The preferences come from the first context, but
 * context is replaced on every getInstance call and is used for resources and dialogs.
 */
public class SharedPreferenceManager {

    private SharedPreferences sharedPreferences;
    private Context context;

    private static SharedPreferenceManager ourInstance;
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
        editor.putString("perishable_token", perishableToken);
        // apply() writes to disk in the background. Getters see the new value immediately.
        editor.apply();
    }

    public String getPerishableToken() {
        return sharedPreferences.getString("perishable_token", "");
    }

    public void storeShopName(String shopName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("shop_name", shopName);
        editor.apply();
    }

    public String getShopName() {
        // If no shop name is stored, the app name is read from the current context's resources.
        return sharedPreferences.getString("shop_name", context.getResources().getString(R.string.app_name));
    }

    public void storeUserType(String userType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("user_type", userType);
        editor.apply();
    }

    public String getUserType() {
        // Returns "basic" only when the key was never written. After clearSharedPreferences it
        // returns "".
        return sharedPreferences.getString("user_type", "basic");
    }


    public void storeUserCurrency(String userCurrency) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("currency", userCurrency);
        editor.apply();
    }

    public String getUserCurrency() {
        return sharedPreferences.getString("currency", "");
    }

    public void storeUserFirstName(String userCurrency) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("user_first_name", userCurrency);
        editor.apply();
    }

    public String getUserFirstName() {
        return sharedPreferences.getString("user_first_name", "");
    }

    public void storeUserLastName(String userCurrency) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("user_last_name", userCurrency);
        editor.apply();
    }

    public String getUserLastName() {
        return sharedPreferences.getString("user_last_name", "");
    }

    /**
     * Always joined with a space, so the result is " " when neither name is stored.
     */
    public String getNameOfUser() {
        return sharedPreferences.getString("user_first_name", "") + " " +
                sharedPreferences.getString("user_last_name", "");
    }

    public void storeUserMobile(String userCurrency) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("user_mobile", userCurrency);
        editor.apply();
    }

    public String getUserMobile() {
        return sharedPreferences.getString("user_mobile", "");
    }

    /**
     * Only the token, shop name and user type are overwritten with "". Currency, names and mobile
     * remain. Because keys are set to "" rather than removed, the getters' defaults no longer
     * apply.
     */
    public void clearSharedPreferences() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("perishable_token", "");
        editor.putString("shop_name", "");
        editor.putString("user_type", "");
        editor.apply();
    }

    /**
     * The token is blanked before the item, detailed report and purchase caches are cleared. The
     * weekly report list is left as is.
     */
    public void invalidTokenDetected() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("perishable_token", "");
        editor.apply();
        ItemsManager.getInstance(context).clearItems();
        ReportManager.getInstance(context).clearDetailedReport();
        PurchaseManager.getInstance(context).clearPurchases();
        // The dialog's button acts on the screen that showed it, even if another one has called
        // getInstance since.
        final Context context = this.context;
        new AlertDialog.Builder(context)
                .setTitle("ERROR")
                .setMessage("Invalid Access token.")
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Behavior depends on the activity's simple class name. MainActivity has
                        // onResume re-run, LoginActivity stays open, and any other activity is
                        // finished. The showing context must be an Activity here.
                        if (context.getClass().getSimpleName().equals("MainActivity")) {
                            ((MainActivity) context).onResume();
                        } else {
                            if(!context.getClass().getSimpleName().equals("LoginActivity")) {
                                ((Activity) context).finish();
                            }
                        }
                    }
                }).create().show();
    }
}
