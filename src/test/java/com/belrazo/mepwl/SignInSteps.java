package com.belrazo.mepwl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.client.SdkClient;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** Steps a user takes on the sign-in screens. */
public final class SignInSteps {
    private SignInSteps() {
    }

    /** An account on the stand-in server (made as the server's sign-up does), signed out again. */
    public static String account(String who, String password) {
        String email = who + System.nanoTime() + "@example.com";
        SdkClient.getInstance().register(email, null, "Pat", who, password, null);
        SdkClient.getInstance().clearSession();
        return email;
    }

    /**
     * Runs the main thread's due work. A test that holds the frames (ShadowChoreographer paused: a meeting test, whose
     * main window pulses its join card endlessly while a meeting runs) also gets the frames asked for, up to 2 s of
     * them, so the wait ends.
     */
    public static void idle() {
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        long until = android.os.SystemClock.uptimeMillis() + 2000;
        while (org.robolectric.shadows.ShadowChoreographer.getNextVsyncTimeNanos() != 0
                && android.os.SystemClock.uptimeMillis() < until) {
            main.idleFor(org.robolectric.shadows.ShadowChoreographer.getFrameDelay());
        }
    }

    /** Saves what the screen shows to target/screenshots/NAME.png (to look at). */
    public static void screenshot(Activity screen, String name) {
        screenshot(screen.getWindow().getDecorView(), name);
    }

    /** Saves what the window of root (a screen's or a dialog's) shows to target/screenshots/NAME.png. */
    public static void screenshot(View root, String name) {
        idle();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the app from the launcher, signed out, and shows the sign-in screen it starts. */
    public static OnBoardingActivity openSignedOut() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        idle();
        signInScreen = Robolectric.buildActivity(OnBoardingActivity.class, nextStarted()).setup();
        idle();
        return signInScreen.get();
    }

    private static ActivityController<OnBoardingActivity> signInScreen;

    /** An intent for the sign-in screen (CLEAR_TOP, SINGLE_TOP) while the one openSignedOut showed is open: it takes it. */
    public static void handToSignInScreen(Intent intent) {
        signInScreen.newIntent(intent);
        idle();
    }

    /** The page on top of the sign-in screen. */
    public static Fragment page(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_onboarding_main_container);
    }

    public static <T extends View> T view(FragmentActivity activity, int id) {
        return page(activity).requireView().findViewById(id);
    }

    public static void type(FragmentActivity activity, int id, String text) {
        EditText input = view(activity, id);
        input.setText(text);
    }

    public static void click(FragmentActivity activity, int id) {
        view(activity, id).performClick();
        idle();
    }

    public static String shownError(FragmentActivity activity) {
        TextView error = view(activity, R.id.signin_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** On the portal page: the portal, then the sign-in page of that portal. */
    public static void choosePortal(FragmentActivity activity) {
        type(activity, R.id.signin_domain_input, "acme.example.com");
        click(activity, R.id.signin_next_button);
    }

    /** On the sign-in page: the account and password, then "Log in". */
    public static void logIn(FragmentActivity activity, String account, String password) {
        type(activity, R.id.signin_account_input, account);
        type(activity, R.id.signin_password_input, password);
        click(activity, R.id.signin_login_button);
    }

    /** From the app's start: signs in with the account on the sign-in page and shows the main window it opens. */
    public static MainActivity signInToMainWindow(String account, String password) {
        FragmentActivity signIn = openSignedOut();
        choosePortal(signIn);
        logIn(signIn, account, password);
        Intent main = nextStarted();
        MainActivity window = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        return window;
    }
}
