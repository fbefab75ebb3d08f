/*
 * Signs in, opens the profile tab and taps the log-out row twice, answering the confirm dialog
 * first with its negative button and then with its positive one. AppRegistry.isLoggedIn is checked
 * after each answer: still true after Cancel, false after confirming. Once signed out, the next
 * started activity must be the splash. Building the splash from that intent must in turn start the
 * onboarding screen.
 */
package com.belrazo.mepsdk.profile;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import app.client.SdkClient;
import app.res.AppRegistry;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign out: the profile tab's log-out row ends the session and goes back to the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SignOutTest {
    /**
     * A session left by another test would make the first isLoggedIn assertion pass without this
     * test's own sign-in.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void logOutFromProfileReturnsToSignIn() {
        String email = account("signout", "secret12");
        MainActivity window = signInToMainWindow(email, "secret12");
        assertTrue(AppRegistry.isLoggedIn());

        HomeTestUtil.tapOnScreen(window, window.getString(R.string.signin_tab_profile));
        // a change of mind: Cancel keeps the session
        HomeTestUtil.tapOnScreen(window, window.getString(R.string.Log_out));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's click handling run before the session is checked.
        idle();
        assertTrue(AppRegistry.isLoggedIn());
        HomeTestUtil.tapOnScreen(window, window.getString(R.string.Log_out));
        // getLatestDialog returns the newest dialog shown, which is now the second confirmation
        // and not the one cancelled above.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(AppRegistry.isLoggedIn());
        // back to the launcher, which shows the sign-in screen again
        Intent launcher = nextStarted();
        // Building the splash runs its startup; with no session it must start onboarding, the next
        // intent checked.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        idle();
        assertEquals(OnBoardingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
