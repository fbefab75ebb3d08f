/*
 * Launches SplashActivity with the manifest's launcher intent and reads which activity it starts
 * next. When signed out it must open OnBoardingActivity tagged as coming from the splash. After a
 * real credential login it must open the dashboard or the landing main activity. The @Before hook
 * resets the session and keeps the application context that launch needs.
 */
package com.belrazo.mepwl.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.res.AppRegistry;
import app.res.MepClientInternal;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Open the app: the manifest's launcher shows sign-in when signed out, the main window when signed in. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Context context;

    @Before
    public void signOut() {
        context = RuntimeEnvironment.getApplication();
        SdkClient.getInstance().clearSession();
    }

    private Intent launch() {
        // The launch intent comes from the package manager, so the test follows whatever launcher
        // activity the manifest declares.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Idling runs the work SplashActivity posts before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes and returns the next started intent, or null if there is
        // none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void signedOutShowsSignIn() {
        Intent next = launch();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("splash", next.getStringExtra("from_tag"));
    }

    @Test
    public void signedInShowsMainWindow() {
        // nanoTime keeps the email from colliding with an account registered earlier.
        String email = "splash" + System.nanoTime() + "@example.com";
        SdkClient.getInstance().register(email, null, "Sam", "Splash", "secret12", null);
        // Registering is followed by clearSession so that the login below starts from no session.
        SdkClient.getInstance().clearSession();
        // A one-element array lets the anonymous callback record success, since a captured local
        // must be effectively final.
        final boolean[] signedIn = new boolean[1];
        MepClientInternal.loginWithCredentials(null, email, "secret12", new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                signedIn[0] = true;
            }

            // Errors are ignored here; signedIn stays false and the assertion after idle fails.
            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // Idle lets the queued login work finish and call back before signedIn is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(signedIn[0] && AppRegistry.isLoggedIn());

        String next = launch().getComponent().getClassName();
        assertTrue(next, next.equals(DashboardActivity.class.getName()) || next.equals(MainActivity.class.getName()));
    }
}
