/*
 * Screen that checks three password fields locally and, only when all pass, sends a
 * change-password request through RetrofitManager. Clicking the button calls
 * attemptChangePassword. That method shows the shared progress dialog, fills a
 * ChangePasswordRequestModel and handles the callback in one of three ways. An API-level success
 * shows the server message and closes the screen. An API-level failure shows the server message. A
 * transport failure with HTTP 401 goes to SharedPreferenceManager.invalidTokenDetected, and any
 * other failure shows a generic connection error.
 */
package com.selvoto.meezan.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvoto.meezan.android.Constants;
import com.selvoto.meezan.android.R;
import com.selvoto.meezan.android.utilities.ProgressDialogManager;
import com.selvoto.meezan.android.utilities.SharedPreferenceManager;
import com.selvoto.meezan.android.webservice.BaseResponseModel;
import com.selvoto.meezan.android.webservice.RetrofitManager;
import com.selvoto.meezan.android.webservice.requestmodel.ChangePasswordRequestModel;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePasswordActivity extends AppCompatActivity {
    private EditText mCurrentPassword;
    private EditText mNewPassword;
    private EditText mConfirmPassword;
    private Button mChangePasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // The order matters: the toolbar and fields only exist after setContentView, and
        // setupListeners dereferences the button that initViews assigns.
        setupActionBar();
        initViews();
        setupListeners();

    }

    private void initViews() {
        mChangePasswordButton = (Button) findViewById(R.id.change_password_button);
        mCurrentPassword = (EditText) findViewById(R.id.current_password);
        mNewPassword = (EditText) findViewById(R.id.new_password);
        mConfirmPassword = (EditText) findViewById(R.id.confirm_password);
    }

    private void setupListeners() {
        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptChangePassword();
            }
        });
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.title_activity_change_password));
    }

    public void attemptChangePassword() {

        // Reset errors.
        mCurrentPassword.setError(null);
        mNewPassword.setError(null);
        mConfirmPassword.setError(null);

        // Store values at the time of the change password attempt.
        String currentPassword = mCurrentPassword.getText().toString();
        String newPassword = mNewPassword.getText().toString();
        String confirmPassword = mConfirmPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;


        // Fields are checked from the bottom of the form upward, confirm, then new, then current.
        // Each failure overwrites focusView, so focus ends on the topmost failing field. For
        // example, an empty current password together with a too-short new one focuses the
        // current-password field.
        if (TextUtils.isEmpty(confirmPassword)) {
            mConfirmPassword.setError(getString(R.string.error_field_required));
            focusView = mConfirmPassword;
            cancel = true;
        } else if (isPasswordInvalid(confirmPassword)) {
            mConfirmPassword.setError(getString(R.string.error_invalid_password));
            focusView = mConfirmPassword;
            cancel = true;
        }

        if (TextUtils.isEmpty(newPassword)) {
            mNewPassword.setError(getString(R.string.error_field_required));
            focusView = mNewPassword;
            cancel = true;
        } else if (isPasswordInvalid(newPassword)) {
            mNewPassword.setError(getString(R.string.error_invalid_password));
            focusView = mNewPassword;
            cancel = true;
        } else if(!confirmPassword.equals(newPassword)) {
            mConfirmPassword.setError(getString(R.string.error_passwords_not_matching));
            focusView = mConfirmPassword;
            cancel = true;
        }

        // Check for a valid current password.
        if (TextUtils.isEmpty(currentPassword)) {
            mCurrentPassword.setError(getString(R.string.error_field_required));
            focusView = mCurrentPassword;
            cancel = true;
        } else if (isPasswordInvalid(currentPassword)) {
            mCurrentPassword.setError(getString(R.string.error_invalid_password));
            focusView = mCurrentPassword;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            // There was an error; don't attempt the change and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress dialog and send the change password request.
            ProgressDialogManager.getInstance(this).setProgressMessage("Changing password...").show();

            // All three values go to the server, including the confirmation, even though matching
            // has already been checked locally.
            ChangePasswordRequestModel changePasswordApiRequestModel = new ChangePasswordRequestModel();

            changePasswordApiRequestModel.setCurrent_password(currentPassword);
            changePasswordApiRequestModel.setNew_password(newPassword);
            changePasswordApiRequestModel.setConfirm_password(confirmPassword);

            RetrofitManager.getInstance(this).changePassword(changePasswordApiRequestModel, new Callback<BaseResponseModel>() {
                @Override
                public void success(BaseResponseModel apiResponseModel, Response response) {
                    // Both callbacks dismiss the same shared progress dialog before showing
                    // anything else, so it never stays over the result dialog.
                    ProgressDialogManager.getInstance(ChangePasswordActivity.this).dismiss();

                    // A delivered response can still carry an API-level failure;
                    // RetrofitManager.isApiSuccessfull picks the branch, and both branches display
                    // the server's own message.
                    if(RetrofitManager.isApiSuccessfull(apiResponseModel)) {
                        new AlertDialog.Builder(ChangePasswordActivity.this)
                                .setTitle(Constants.HTTP_SUCCESS_TITLE)
                                .setMessage(apiResponseModel.getMessage())
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        ChangePasswordActivity.this.finish();
                                    }
                                }).create().show();
                    } else {
                        new AlertDialog.Builder(ChangePasswordActivity.this)
                                .setTitle(Constants.HTTP_ERROR_TITLE)
                                .setMessage(apiResponseModel.getMessage())
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    ProgressDialogManager.getInstance(ChangePasswordActivity.this).dismiss();

                    // A RetrofitError from a network problem has no response, hence the null check
                    // before reading the status. A 401 shows no dialog here and leaves handling to
                    // SharedPreferenceManager.
                    if(error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        SharedPreferenceManager.getInstance(ChangePasswordActivity.this).invalidTokenDetected();
                    } else {
                        new AlertDialog.Builder(ChangePasswordActivity.this)
                                .setTitle(Constants.HTTP_ERROR_TITLE)
                                .setMessage(Constants.HTTP_ERROR_MESSAGE)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
            });
        }
    }

    /**
     * Only length is checked and nothing is trimmed: "abc" is invalid, while "abcd" or four spaces
     * pass.
     */
    private boolean isPasswordInvalid(String password) {
        return password.length() < 4;
    }

}
