/*
 * Drives the change-password screen from the signed-in main screen: one helper opens it through
 * the menu, another fills its three fields and presses the button, and a third reads each field's
 * error text. One test changes the password and then signs in with the new one. The other walks
 * through the form's own checks and then lets a wrong current password reach the backend.
 */
package com.selvoto.meezan.android;

import android.widget.EditText;

import com.selvoto.meezan.android.activities.ChangePasswordActivity;
import com.selvoto.meezan.android.activities.LoginActivity;
import com.selvoto.meezan.android.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PasswordTest extends AppTest {

    private ChangePasswordActivity changePassword(MainActivity main) {
        choose(main, main.getString(R.string.title_activity_change_password));
        return next(main, ChangePasswordActivity.class);
    }

    private static void fill(ChangePasswordActivity screen, String current, String newPassword, String confirm) {
        type(screen, R.id.current_password, current);
        type(screen, R.id.new_password, newPassword);
        type(screen, R.id.confirm_password, confirm);
        screen.findViewById(R.id.change_password_button).performClick();
    }

    /**
     * Returns the field's error as a string, or null when the field shows none, so tests can
     * compare it with assertEquals and assertNull.
     */
    private static String error(ChangePasswordActivity screen, int field) {
        CharSequence error = ((EditText) screen.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void changedPasswordSignsIn() {
        MainActivity main = startSignedIn().get();
        ChangePasswordActivity screen = changePassword(main);
        fill(screen, "shop1234", "newpass1", "newpass1");
        clickOk(awaitAlert("Password changed."));
        assertTrue(screen.isFinishing());

        // Signing out and back in with the new password shows the backend stored it; the login
        // screen finishing means the sign-in was accepted.
        choose(main, "Sign out");
        LoginActivity login = next(main, LoginActivity.class);
        signIn(login, "newpass1");
        assertTrue(login.isFinishing());
    }

    @Test
    public void formChecksEachFieldAndTheBackendChecksTheCurrentPassword() {
        MainActivity main = startSignedIn().get();
        ChangePasswordActivity screen = changePassword(main);
        fill(screen, "", "abc", "abcd");
        assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.current_password));
        assertEquals(screen.getString(R.string.error_invalid_password), error(screen, R.id.new_password));
        // The confirm field shows no error here even though its text differs, so in this case the
        // mismatch is not reported while the new password itself is invalid.
        assertNull(error(screen, R.id.confirm_password));

        fill(screen, "shop1234", "newpass1", "newpass2");
        assertNull(error(screen, R.id.current_password));
        assertEquals(screen.getString(R.string.error_passwords_not_matching), error(screen, R.id.confirm_password));
        // No alert has appeared, so the form check alone rejected this attempt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        fill(screen, "shop9999", "newpass1", "newpass1");
        awaitAlert("The current password is wrong.");
        assertFalse(screen.isFinishing());
    }
}
