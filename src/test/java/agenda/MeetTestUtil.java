package agenda;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.client.SdkClient;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the meeting tests (issue 12). */
final class MeetTestUtil {
    private MeetTestUtil() {
    }

    /** Makes an account through the stand-in server and signs it in; returns its email. */
    static String signUp(String first) {
        SdkClient.getInstance().clearSession();
        String email = first.toLowerCase() + ".meet." + System.nanoTime() + "@example.com";
        SdkClient.getInstance().register(email, null, first, "Host", "Secret123!", null);
        idle();
        return email;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the app signed in from its launcher; returns the main window it starts (no activity left queued). */
    static FragmentActivity openMainWindow() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        idle();
        Intent main = nextStarted();
        assertNotNull("main window started", main);
        FragmentActivity activity = (FragmentActivity) start(main);
        while (nextStarted() != null) { }
        return activity;
    }

    /** Starts the activity an intent names, as Android would. */
    static android.app.Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<android.app.Activity> cls = (Class<android.app.Activity>) Class.forName(intent.getComponent().getClassName());
            android.app.Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment of that class the stack activity shows, or null. */
    static <T extends Fragment> T shown(MXStackActivity stack, Class<T> type) {
        for (Fragment f : stack.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
