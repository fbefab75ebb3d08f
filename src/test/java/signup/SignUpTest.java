/*
 * Walks the sign-up screens of the signed-out onboarding activity under Robolectric, using the
 * SignInSteps helpers click, type, page and view. The first test creates an account from the
 * landing page, checks that the app is signed in and started the main window, then clears the
 * session and signs in with the same credentials. The second test runs twice, once from the
 * landing page and once from the sign-in page: it enters an email that already has an account,
 * follows the prompt's Log in, and checks that the sign-in page shows that email pre-filled.
 */
package signup;

import static com.belrazo.binder.ui.flowlibrary.FlowJobs.tap;
import static com.belrazo.mepwl.SignInSteps.choosePortal;
import static com.belrazo.mepwl.SignInSteps.click;
import static com.belrazo.mepwl.SignInSteps.handToSignInScreen;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.openSignedOut;
import static com.belrazo.mepwl.SignInSteps.page;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static com.belrazo.mepwl.SignInSteps.type;
import static com.belrazo.mepwl.SignInSteps.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import app.client.SdkClient;
import app.res.AppRegistry;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.login.AccountLoginFragment;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Sign up, then sign in: a new account made from the landing page, then used on the sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Before
    public void signOut() {
        // Each test must begin signed out for openSignedOut to show the onboarding pages.
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void signUpThenSignInWithTheNewAccount() {
        // A nanoTime-based email is unused, so sign-up goes on to the confirm page instead of the
        // existing-account prompt.
        String email = "signup" + System.nanoTime() + "@example.com";
        OnBoardingActivity app = openSignedOut();
        // back from the portal page to the landing page, then "Create account"
        app.getOnBackPressedDispatcher().onBackPressed();
        // Lets the back navigation finish, so the landing page's button exists before it is
        // clicked.
        idle();
        click(app, R.id.signin_unlock_signup_button);
        assertTrue(page(app) instanceof NewUserSignupFragment);
        type(app, R.id.signin_account_input, email);
        type(app, R.id.signin_name_input, "Nina New");
        type(app, R.id.signin_password_input, "secret1234");
        click(app, R.id.signin_next_button);
        assertTrue(page(app) instanceof ConfirmSignupFragment);
        // Confirming creates the account and signs it in, which the next assertion checks.
        click(app, R.id.signin_confirm_button);

        // the new account is signed in: the main window opens
        assertTrue(AppRegistry.isLoggedIn());
        // The main window's intent was started after confirmation.
        Intent main = nextStarted();
        assertNotNull(main);

        SdkClient.getInstance().clearSession();
        // Signing in again with the new credentials shows the account was stored on the server.
        signInToMainWindow(email, "secret1234");
        assertTrue(AppRegistry.isLoggedIn());
    }

    /** Sign-up with an email that has an account, "Log in": the sign-in page with that email. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anExistingEmailsLogInShowsTheSignInPageWithIt() {
        // Two passes cover both entry points, 0 from the landing page and 1 from the sign-in page;
        // each pass makes a fresh account, so its email already exists.
        for (int i = 0; i < 2; i++) {
            String email = SignInSteps.account("Existing" + i, "secret1234");
            OnBoardingActivity app = openSignedOut();
            if (i == 0) {
                // the landing page's "Create account"
                app.getOnBackPressedDispatcher().onBackPressed();
                idle();
                tap(view(app, R.id.signin_unlock_signup_button));
            } else {
                // the sign-in page's "Create account"
                choosePortal(app);
                tap(view(app, R.id.signin_signup_button));
            }
            idle();
            type(app, R.id.signin_account_input, email);
            type(app, R.id.signin_name_input, "Eve Existing");
            type(app, R.id.signin_password_input, "secret1234");
            tap(view(app, R.id.signin_next_button));
            idle();
            // An email that already has an account leads to the existing-user prompt instead of
            // the confirm page.
            assertTrue(page(app) instanceof ExistingUserPromptFragment);
            tap(view(app, R.id.signin_login_button));
            idle();
            // Log in starts an intent, which is handed on so that the app shows the sign-in page
            // checked below.
            handToSignInScreen(nextStarted());

            SignInSteps.screenshot(app, "i64_existing_email_log_in_" + i);
            assertTrue(page(app) instanceof AccountLoginFragment);
            EditText account = view(app, R.id.signin_account_input);
            assertTrue(account.isShown());
            // The sign-in page's account field is pre-filled with the email typed during sign-up.
            assertEquals(email, account.getText().toString());
        }
    }
}
