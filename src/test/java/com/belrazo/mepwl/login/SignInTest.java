/*
 * Drives the signed-out sign-in flow in Robolectric through the SignInSteps helpers: open the
 * onboarding screen, pick the portal, then submit email and password. Each test reads the fragment
 * currently shown with page and checks which activity was started next. A correct password must
 * leave the app logged in and hand off to a main window. A wrong one must show its message and
 * start nothing, and the SSO and portal buttons switch pages back and forth.
 */
package com.belrazo.mepwl.login;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.choosePortal;
import static com.belrazo.mepwl.SignInSteps.click;
import static com.belrazo.mepwl.SignInSteps.logIn;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.openSignedOut;
import static com.belrazo.mepwl.SignInSteps.page;
import static com.belrazo.mepwl.SignInSteps.shownError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.client.SdkClient;
import app.res.AppRegistry;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign in: from the app's start, the portal, then email and password on the sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Runs before every test so each one starts with no session; a session left by an earlier test
     * could change which page opens first.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void signInWithEmailAndPasswordOpensMainWindow() {
        String email = account("signin", "secret12");
        OnBoardingActivity app = openSignedOut();
        // The portal page comes first; the account login page appears only after choosePortal.
        assertTrue(page(app) instanceof InputPortalUrlFragment);
        choosePortal(app);
        assertTrue(page(app) instanceof AccountLoginFragment);

        logIn(app, email, "secret12");

        assertTrue(AppRegistry.isLoggedIn());
        Intent next = nextStarted();
        String shown = next.getComponent().getClassName();
        // Either the dashboard or the landing main activity counts as the main window, and the
        // class name is the failure message, so a mismatch shows what did open.
        assertTrue(shown, shown.equals(DashboardActivity.class.getName()) || shown.equals(MainActivity.class.getName()));
        assertTrue(app.isFinishing());
    }

    @Test
    public void wrongPasswordShowsItsError() {
        String email = account("wrongpw", "secret12");
        OnBoardingActivity app = openSignedOut();
        choosePortal(app);

        logIn(app, email, "not-the-password");

        assertEquals(app.getString(R.string.invalidPasswordMessage), shownError(app));
        assertFalse(AppRegistry.isLoggedIn());
        // nextStarted returning null shows that no screen was started after the failed attempt.
        assertNull(nextStarted());
    }

    @Test
    public void ssoAndPortalPagesOpenFromTheirButtons() {
        account("ssobtn", "secret12");
        OnBoardingActivity app = openSignedOut();
        choosePortal(app);

        click(app, R.id.signin_sso_button);
        assertTrue(page(app) instanceof SamlSsoLoginFragment);
        app.getOnBackPressedDispatcher().onBackPressed();
        // Idle lets the work queued by the back press run before the page is read again.
        com.belrazo.mepwl.SignInSteps.idle();
        assertTrue(page(app) instanceof AccountLoginFragment);

        click(app, R.id.signin_portal_button);
        assertTrue(page(app) instanceof InputPortalUrlFragment);
    }
}
