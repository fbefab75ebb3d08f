/*
 * Tests the emailed verification-code step with a local SdkClient that is told to require a code
 * for one account. The @Before hook creates that account, signs in with its password and stops on
 * VerifyCodeFragment while still signed out. Each test then types a code into the digit view; a
 * correct code raises a dialog whose positive button completes sign-in and opens the main window.
 * The wrong-code test also presses Resend and uses the new code, reading codes straight from the
 * local client with sentCode.
 */
package com.belrazo.mepwl.twofa;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.choosePortal;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.logIn;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.openSignedOut;
import static com.belrazo.mepwl.SignInSteps.page;
import static com.belrazo.mepwl.SignInSteps.screenshot;
import static com.belrazo.mepwl.SignInSteps.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import app.res.AppRegistry;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Verification code: an account whose sign-in is confirmed with a code sent to its email. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VerifyCodeTest {
    private String email;
    private OnBoardingActivity app;

    @Before
    public void signInToAccountThatNeedsACode() {
        SdkClient.getInstance().clearSession();
        // requireVerificationCode is called for this email right after, so its sign-in stops at
        // the code page.
        email = account("twofa", "secret12");
        ((LocalSdkClient) SdkClient.getInstance()).requireVerificationCode(email);
        app = openSignedOut();
        choosePortal(app);
        logIn(app, email, "secret12");
        // Reaching the code page while AppRegistry is still logged out shows the password alone
        // did not sign in.
        assertTrue(page(app) instanceof VerifyCodeFragment);
        assertFalse(AppRegistry.isLoggedIn());
    }

    private String sentCode() {
        // The cast means these tests require SdkClient.getInstance to be a LocalSdkClient; it
        // returns the code that client holds for this email.
        return ((LocalSdkClient) SdkClient.getInstance()).sentCode(email);
    }

    private void enterCode(String code) {
        // The whole code is written into the first child EditText of the digit view, and idle then
        // lets the page react to it.
        MXVerifyCodeView digits = view(app, R.id.verify_code_view);
        ((EditText) digits.getChildAt(0)).setText(code);
        idle();
    }

    @Test
    public void codeSentToTheEmailSignsIn() {
        String code = sentCode();
        assertNotNull(code);

        signInWith(code);
    }

    private void signInWith(String code) {
        enterCode(code);
        // The latest dialog after a correct code is the trust prompt; pressing its positive button
        // is what finishes sign-in here.
        AlertDialog trust = (AlertDialog) ShadowDialog.getLatestDialog();
        trust.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(AppRegistry.isLoggedIn());
        Intent next = nextStarted();
        String shown = next.getComponent().getClassName();
        assertTrue(shown, shown.equals(DashboardActivity.class.getName()) || shown.equals(MainActivity.class.getName()));
    }

    /** A wrong code shows its error; "Resend code" has the server send a new code, which signs in. */
    @Test
    public void wrongCodeShowsItsErrorThenAResentCodeSignsIn() {
        String first = sentCode();
        // Picks a code that surely differs from the sent one: if the sent code is 111111 it enters
        // 222222, otherwise 111111.
        enterCode(first.equals("111111") ? "222222" : "111111");

        TextView error = view(app, R.id.pinned_id_0f4f);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.Invalid_verification_code_Message), error.getText().toString());
        assertFalse(AppRegistry.isLoggedIn());
        // No activity may be started after a rejected code.
        assertNull(nextStarted());

        TextView resend = view(app, R.id.pinned_id_0f50);
        // Screenshots are taken before the resend and after it, one for each state of the page.
        screenshot(app, "verify-code-wrong");
        assertTrue(resend.isShown());
        assertEquals(app.getString(R.string.Resend_code), resend.getText().toString());
        resend.performClick();
        idle();
        screenshot(app, "verify-code-resent");
        assertTrue(view(app, R.id.pinned_id_0f51).isShown()); // "Code sent"
        String resent = sentCode();
        // The resent code must differ from the first, so signing in with it proves the new code is
        // the one accepted.
        assertNotEquals("a new code was sent", first, resent);

        signInWith(resent);
    }
}
