package com.belrazo.mepwl.integration;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.logIn;
import static com.belrazo.mepwl.SignInSteps.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import app.client.SdkClient;
import app.res.AppRegistry;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.login.AccountLoginFragment;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The portal's home link, an https link another app hands on, opened while signed out: the sign-in
 * page first, then the link again (sent on as https) opens the main window of the user who signed in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeLinkTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void homeLinkOpenedSignedOutSignsInFirst() {
        String email = account("Home", "secret12");

        LinkSteps.openFromOutside(LinkSteps.PORTAL);
        assertFalse(AppRegistry.isLoggedIn());
        Intent signIn = LinkSteps.nextScreen();
        assertEquals(AddAccountActivity.class.getName(), signIn.getComponent().getClassName());
        OnBoardingActivity app = Robolectric.buildActivity(AddAccountActivity.class, signIn).setup().get();
        idle();
        assertTrue(page(app) instanceof AccountLoginFragment);
        logIn(app, email, "secret12");
        assertTrue(AppRegistry.isLoggedIn());

        // the sign-in page sends the link on as it came (https), to the app's link activity
        Intent again = SignInSteps.nextStarted(); // after the main window the sign-in opens
        while (again != null && !Intent.ACTION_VIEW.equals(again.getAction())) {
            again = SignInSteps.nextStarted();
        }
        assertEquals(LinkSteps.PORTAL, again.getDataString());
        LinkSteps.openFromOutside(again);
        LinkSteps.mainWindowOf("Pat Home", "home-link");
    }

    /** Signed in with notifications not allowed, the home link also opens the app's notification settings. */
    @Test
    public void homeLinkOpenedSignedInWithoutNotificationsOpensTheirSettings() {
        SignInSteps.signInToMainWindow(account("Bell", "secret12"), "secret12").finish();
        while (SignInSteps.nextStarted() != null) {
            // screens the sign-in opened
        }

        LinkSteps.openFromOutside(LinkSteps.PORTAL);

        Intent settings = SignInSteps.nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        LinkSteps.mainWindowOf("Pat Bell", "home-link-notification-settings").finish();
        idle();
    }
}
