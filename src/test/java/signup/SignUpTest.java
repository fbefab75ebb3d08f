package signup;

import static com.belrazo.mepwl.SignInSteps.click;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.openSignedOut;
import static com.belrazo.mepwl.SignInSteps.page;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static com.belrazo.mepwl.SignInSteps.type;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.client.SdkClient;
import app.res.AppRegistry;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job "sign up, then sign in": a new account made from the landing page, then used on the sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void signUpThenSignInWithTheNewAccount() {
        String email = "signup" + System.nanoTime() + "@example.com";
        OnBoardingActivity app = openSignedOut();
        // back from the portal page to the landing page, then "Create account"
        app.getOnBackPressedDispatcher().onBackPressed();
        idle();
        click(app, R.id.signin_unlock_signup_button);
        assertTrue(page(app) instanceof NewUserSignupFragment);
        type(app, R.id.signin_account_input, email);
        type(app, R.id.signin_name_input, "Nina New");
        type(app, R.id.signin_password_input, "secret1234");
        click(app, R.id.signin_next_button);
        assertTrue(page(app) instanceof ConfirmSignupFragment);
        click(app, R.id.signin_confirm_button);

        // the new account is signed in: the main window opens
        assertTrue(AppRegistry.isLoggedIn());
        Intent main = nextStarted();
        assertNotNull(main);

        SdkClient.getInstance().clearSession();
        signInToMainWindow(email, "secret1234");
        assertTrue(AppRegistry.isLoggedIn());
    }
}
