package notify;

import android.app.Activity;

import com.belrazo.mepwl.splash.SplashActivity;

/**
 * Where a notification or a logout sends the user when the app has to start over: the launcher.
 */
public final class NotificationPermission {
    private NotificationPermission() {
    }

    /** The launcher activity, for any request code (1001 is the logout restart). */
    public static Class<? extends Activity> getLauncherClass(int requestCode) {
        return SplashActivity.class;
    }
}
