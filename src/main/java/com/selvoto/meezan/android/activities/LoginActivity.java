/*
 * Collects a user name and password, checks locally that both are filled in, then sends them
 * through RetrofitManager's login call while ProgressDialogManager shows a progress message. On a
 * successful answer the user's token and profile fields are written to SharedPreferenceManager and
 * the activity finishes, so MainActivity's onResume finds the new token. A refusal by the backend
 * or a transport failure is shown in an alert, and the form stays open for another try.
 */
package com.selvoto.meezan.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.utilities.ProgressDialogManager;
import com.selvoto.meezan.android.utilities.SharedPreferenceManager;
import com.selvoto.meezan.android.webservice.RetrofitManager;
import com.selvoto.meezan.android.webservice.requestmodel.LoginRequestModel;
import com.selvoto.meezan.android.webservice.responsemodel.LoginResponseModel;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sign-in form. On success the signed-in user is stored and the screen closes, back to
 * MainActivity.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Both fields are set in onCreate, so attemptLogin must not run before it.
     */
    private EditText mUsernameView;
    private EditText mPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUsernameView = (EditText) findViewById(R.id.username);
        mPasswordView = (EditText) findViewById(R.id.password);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    /**
     * Sends nothing when a field is empty; otherwise the answer arrives later, in the callback
     * below.
     */
    public void attemptLogin() {
        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();
        View focusView = null;

        // The password is checked before the user name so that, when both are empty, both get an
        // error but focus ends on the user name field, the last one assigned.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(getString(R.string.error_field_required));
            focusView = mUsernameView;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // Shown before the call; both callback branches dismiss it, so any new branch must dismiss
        // it too.
        ProgressDialogManager.getInstance(this).setProgressMessage("Signing in...").show();
        LoginRequestModel requestModel = new LoginRequestModel();
        requestModel.setUsername(username);
        requestModel.setPassword(password);
        RetrofitManager.getInstance(this).login(requestModel, new Callback<LoginResponseModel>() {
            @Override
            public void success(LoginResponseModel loginResponseModel, Response response) {
                ProgressDialogManager.getInstance(LoginActivity.this).dismiss();
                // An HTTP success can still carry a refusal in its status, which goes to the else
                // branch with the backend's own message.
                if (RetrofitManager.isApiSuccessfull(loginResponseModel)) {
                    LoginResponseModel.UserModel user = loginResponseModel.getData();
                    SharedPreferenceManager preferences = SharedPreferenceManager.getInstance(LoginActivity.this);
                    // MainActivity compares this token with the one its screen was loaded with, so
                    // a new token makes it clear cached lists and reload.
                    preferences.storePerishableToken(user.getPerishableToken());
                    preferences.storeShopName(user.getShopName());
                    preferences.storeUserType(user.getUserType());
                    preferences.storeUserCurrency(user.getCurrency());
                    preferences.storeUserFirstName(user.getUserFirstName());
                    preferences.storeUserLastName(user.getUserLastName());
                    preferences.storeUserMobile(user.getUserMobile());
                    // Returns to MainActivity, whose onResume then reads the values stored above.
                    finish();
                } else {
                    showError(loginResponseModel.getMessage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressDialogManager.getInstance(LoginActivity.this).dismiss();
                // Transport errors show a fixed message, not the error's details.
                showError(Constants.HTTP_ERROR_MESSAGE);
            }
        });
    }

    /**
     * Every error uses the same title; OK only dismisses the alert, leaving the form as it was.
     */
    private void showError(String message) {
        new AlertDialog.Builder(LoginActivity.this)
                .setTitle(Constants.HTTP_ERROR_TITLE)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
