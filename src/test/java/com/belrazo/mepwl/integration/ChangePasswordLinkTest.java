/*
 * Drives a password reset from start to finish. An account is made with an old password, and the
 * server returns a reset token. The changepass link carrying that token is opened, and the screen
 * it starts is built and filled in with a new password. The test then checks that onboarding
 * starts next and that a fresh credential sign-in with the new password leaves the app logged in.
 */
package com.belrazo.mepwl.integration;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import app.client.SdkClient;
import app.res.AppRegistry;
import app.res.MepClientInternal;
import com.belrazo.mepsdk.profile.password.SetNewPasswordActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Reset a password from an action=changepass link: the mailed link, the new password, then sign-in with it. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordLinkTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void resetLinkSetsTheNewPassword() {
        String email = account("reset", "Oldpass123!");
        // The token is whatever the test server reports for the reset it sent to this email, and
        // it goes into the link unchanged.
        String token = LinkSteps.server().sendPasswordResetLink(email);

        LinkSteps.open(LinkSteps.PORTAL + "?action=changepass&token=" + token);
        Intent next = LinkSteps.nextScreen();
        assertEquals(SetNewPasswordActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is built into a live activity so the page gets the link's extras;
        // setup() takes it through create, start and resume before the fields are typed into.
        Activity page = Robolectric.buildActivity(SetNewPasswordActivity.class, next).setup().get();
        ((EditText) page.findViewById(R.id.signin_password_input)).setText("Newpass123!");
        ((EditText) page.findViewById(R.id.signin_confirm_password_input)).setText("Newpass123!");
        page.findViewById(R.id.signin_confirm_button).performClick();
        // Lets the work posted by the confirm click finish before the next started screen is read.
        idle();

        assertEquals(OnBoardingActivity.class.getName(), nextStarted().getComponent().getClassName());
        MepClientInternal.loginWithCredentials(null, email, "Newpass123!", null);
        idle();
        assertTrue(AppRegistry.isLoggedIn());
    }
}
