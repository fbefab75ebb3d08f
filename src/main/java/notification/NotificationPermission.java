/*
 * Checks and requests the permission to post notifications, and opens the app's notification
 * settings. On Android 13 (TIRAMISU) and later, the check reads the POST_NOTIFICATIONS grant and
 * request shows the system dialog. On older versions, the check falls back to whether
 * notifications are enabled for the app, and request does nothing.
 */
package notification;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * The runtime permission to post notifications (Android 13 and later; granted by default before).
 */
public final class NotificationPermission {
    /**
     * Passed to requestPermissions, so the activity's result callback can tell this request apart
     * from others.
     */
    public static final int REQUEST_CODE = 1002;

    private NotificationPermission() {
    }

    public static boolean isGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Before Android 13 there is no runtime permission, so the app-level notifications switch
        // decides.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Whether the system dialog can still be shown (Android 13 and later). */
    public static boolean canRequest(Activity activity) {
        // Depends only on the platform version; the activity passed in is not consulted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static void request(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        }
    }

    /** Opens the app's notification settings. */
    public static void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }
}
