/*
 * Robolectric tests of the change-password screen reached from my profile, with the SignedOut rule
 * around each test. change fills the screen's three inputs in order and taps the last child of its
 * column. signIn then tries a sign-in from the signed-out start and returns the error shown, or
 * null once the main window has been started. One test checks that after a change only the new
 * password signs in. The other checks that a wrong current password keeps the screen open with a
 * message shown and leaves the old password in force.
 */
package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.profile.ProfileSteps.fields;
import static com.belrazo.mepsdk.profile.ProfileSteps.open;
import static com.belrazo.mepsdk.profile.ProfileSteps.openMyProfile;
import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.choosePortal;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.logIn;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.openSignedOut;
import static com.belrazo.mepwl.SignInSteps.shownError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import app.client.SdkClient;
import app.res.ViewIds2;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepwl.SignedOut;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change my password from my profile. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** On my profile: change password, the current one, the new one twice, Save. */
    private static ChangePasswordActivity change(String email, String current, String next) {
        // Both tests create their accounts with "secret12", which is what lets openMyProfile sign
        // in here.
        ChangePasswordActivity screen = open(openMyProfile(email, "secret12"),
                ViewIds2.change_password_item, ChangePasswordActivity.class);
        // The first child of the content view is the column, and fields collects its inputs in
        // order: current, new, then the new one again.
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        List<EditText> inputs = fields(column);
        inputs.get(0).setText(current);
        inputs.get(1).setText(next);
        inputs.get(2).setText(next);
        ((Button) column.getChildAt(column.getChildCount() - 1)).performClick();
        idle();
        return screen;
    }

    /** From the app's start, signed out: signs in; the error shown, or null when the main window opened. */
    private static String signIn(String email, String password) {
        // The session is dropped first, so each attempt starts from the signed-out screen.
        SdkClient.getInstance().clearSession();
        FragmentActivity signIn = openSignedOut();
        choosePortal(signIn);
        logIn(signIn, email, password);
        String error = shownError(signIn);
        if (error == null) {
            // With no error shown, a successful sign-in must have started the main window.
            assertNotNull(nextStarted()); // the main window
        }
        return error;
    }

    @Test
    public void theNewPasswordSignsIn() {
        String email = account("passwd", "secret12");
        // A successful change closes the screen.
        assertTrue(change(email, "secret12", "better34").isFinishing());

        // After the change the old password gives an error and the new one signs in.
        assertNotNull(signIn(email, "secret12"));
        assertNull(signIn(email, "better34"));
    }

    @Test
    public void aWrongCurrentPasswordIsRefused() {
        String email = account("wrongpw", "secret12");
        ChangePasswordActivity screen = change(email, "guessed99", "better34");
        assertFalse(screen.isFinishing());
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The second-to-last child, just above the save button, becomes visible when the current
        // password is wrong.
        assertEquals(View.VISIBLE, column.getChildAt(column.getChildCount() - 2).getVisibility());

        // The refused change left the old password working.
        assertNull(signIn(email, "secret12"));
    }
}
