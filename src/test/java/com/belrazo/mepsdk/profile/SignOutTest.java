package com.belrazo.mepsdk.profile;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import app.client.SdkClient;
import app.res.AppRegistry;
import app.res.ViewIds2;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job "sign out": the profile tab's log-out row ends the session and goes back to the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void logOutFromProfileReturnsToSignIn() {
        String email = account("signout", "secret12");
        MainActivity window = signInToMainWindow(email, "secret12");
        assertTrue(AppRegistry.isLoggedIn());

        BottomNavigationView tabs = window.findViewById(R.id.signin_main_tabs);
        tabs.setSelectedItemId(3);
        idle();
        window.findViewById(ViewIds2.logoutRow).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(AppRegistry.isLoggedIn());
        // back to the launcher, which shows the sign-in screen again
        Intent launcher = nextStarted();
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        idle();
        assertEquals(OnBoardingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
