/*
 * Tests signing in with a token the server issued, through a sign-in link, an SSO provider's
 * return link, or a host's code. Links go in through LinkSteps, which checks that the manifest
 * resolves them to the link activity. The sign-in screen that activity starts is then handed on or
 * built, and success is read from AppRegistry and the main window's profile tab. The local server
 * stands in for the org: it sets the SSO settings and issues real tokens. Each test starts signed
 * out, and the SSO settings are emptied afterwards.
 */
package com.belrazo.mepwl.integration;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.choosePortal;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.page;
import static com.belrazo.mepwl.SignInSteps.screenshot;
import static com.belrazo.mepwl.SignInSteps.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.res.AppRegistry;
import app.res.MepClientInternal;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.login.SamlSsoLoginFragment;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import sso.IdentityProviderPage;

/** Sign-in with a token the server issued (a sign-in link, a host's code) and through the org's SSO. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInLinkTest {
    /**
     * Set as the org's provider id, this is also the address the provider button must open.
     */
    private static final String PROVIDER_PAGE = "https://idp.example.com/sso/acme";

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void dropSso() {
        // Emptying both SSO settings keeps one test's SSO org from carrying over to tests that
        // expect password sign-in.
        LinkSteps.server().setOrgSetting("client_idp_name", "");
        LinkSteps.server().setOrgSetting("client_idp_id", "");
    }

    @Test
    public void ssoProviderPageSignsInItsUser() {
        String email = account("Sso", "secret12");
        // With a provider name and id set, choosing the portal shows the SSO page, and the button
        // is labelled with the name.
        LinkSteps.server().setOrgSetting("client_idp_name", "Acme ID");
        LinkSteps.server().setOrgSetting("client_idp_id", PROVIDER_PAGE);
        OnBoardingActivity app = SignInSteps.openSignedOut();
        choosePortal(app);
        assertTrue(page(app) instanceof SamlSsoLoginFragment);
        Button provider = view(app, R.id.signin_sso_client_button);
        screenshot(app, "sso-page");
        assertTrue(provider.isShown());
        assertEquals("Acme ID", provider.getText().toString());

        provider.performClick();
        idle();
        // Tapping the provider starts a VIEW intent for the provider page, which a browser would
        // open.
        Intent browser = SignInSteps.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PROVIDER_PAGE, browser.getDataString());
        // the provider's page signs her in and returns to the app with its sign-in link
        LinkSteps.openFromOutside(new Intent(Intent.ACTION_VIEW, IdentityProviderPage.signIn(email)));
        // The link activity starts a sign-in screen, and handing the intent to it completes the
        // token sign-in.
        SignInSteps.handToSignInScreen(LinkSteps.nextScreen());

        assertTrue(AppRegistry.isLoggedIn());
        LinkSteps.mainWindowOf("Pat Sso", "sso-signed-in");
    }

    @Test
    public void signInLinkSignsInItsAccountAndAWrongTokenIsRefused() {
        String email = account("Linked", "secret12");
        OnBoardingActivity app = SignInSteps.openSignedOut();
        choosePortal(app);

        // the app's sign-in return link with a token the server never issued
        LinkSteps.openFromOutside(MepClientInternal.getAppScheme() + "://sso?action=login&access_token=made-up");
        // With a made-up token the user stays signed out, a toast reports it, and the onboarding
        // screen stays open.
        SignInSteps.handToSignInScreen(LinkSteps.nextScreen());
        assertFalse(AppRegistry.isLoggedIn());
        assertEquals("The sign-in token is not valid", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isFinishing());

        // a mailed https sign-in link of the portal, with the token the server issued her
        String token = LinkSteps.server().issueSignInToken(email);
        LinkSteps.openFromOutside(LinkSteps.PORTAL + "?action=login&access_token=" + token);
        // The sign-in is asserted straight after the portal link is opened, with no sign-in screen
        // handed the intent first.
        assertTrue(AppRegistry.isLoggedIn());
        LinkSteps.mainWindowOf("Pat Linked", "link-signed-in");
    }

    /** The app closed (no sign-in screen open): the sign-in link starts it and signs in its account. */
    @Test
    public void signInLinkStartsTheClosedApp() {
        String email = account("Closed", "secret12");
        String token = LinkSteps.server().issueSignInToken(email);
        LinkSteps.openFromOutside(MepClientInternal.getAppScheme() + "://sso?action=login&access_token=" + token);
        // With no sign-in screen open, the link starts the onboarding activity, and building that
        // activity performs the sign-in.
        Intent started = LinkSteps.nextScreen();
        assertEquals(OnBoardingActivity.class.getName(), started.getComponent().getClassName());
        org.robolectric.Robolectric.buildActivity(OnBoardingActivity.class, started).setup();
        idle();
        assertTrue(AppRegistry.isLoggedIn());
        LinkSteps.mainWindowOf("Pat Closed", "link-closed-app-signed-in");
    }

    @Test
    public void hostSignsInWithACodeTheServerIssued() {
        // Each kind runs with a fresh account, first with a made-up code and then with a token the
        // server issued.
        String[] kinds = {"auth code", "user code", "pin"};
        for (String kind : kinds) {
            String email = account("Coded", "secret12");
            List<String> heard = new ArrayList<>();
            login(kind, "made-up", heard);
            login(kind, LinkSteps.server().issueSignInToken(email), heard);
            // The list must read exactly "[error 401, signed in]": the made-up code is refused
            // with 401 before the issued one succeeds, and the two results arrive in that order.
            assertEquals(kind, "[error 401, signed in]", heard.toString());
            // The signed-in profile's organization email must be the account the token was issued
            // for.
            assertEquals(email, MyProfileInteractorImpl.getInstance().getOrganization().getEmail());
            // Signing out at the end of each round lets the next kind start signed out.
            SdkClient.getInstance().clearSession();
        }
    }

    /** The host's sign-in call of that kind with the code. */
    private static void login(String kind, String code, List<String> heard) {
        // Each outcome is appended to heard, "signed in" on success and "error " plus the code on
        // failure, so the caller can check their order.
        ResultCallback<Void> result = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                heard.add("signed in");
            }

            @Override
            public void onError(int errorCode, String message) {
                heard.add("error " + errorCode);
            }
        };
        // Any kind other than "auth code" or "user code" goes to the pin call.
        if (kind.equals("auth code")) {
            MepClientInternal.loginWithAuthCode(code, result);
        } else if (kind.equals("user code")) {
            MepClientInternal.loginWithUserCode(code, result);
        } else {
            MepClientInternal.loginWithPin(code, result);
        }
        // Idling runs the callback before the next call or assertion reads heard.
        idle();
    }
}
