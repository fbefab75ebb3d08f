package permission;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import app.util2.AppManager;

/**
 * Checks a tapped notification makes before it can be handled: whether the app must first show
 * its sign-in page or its main window, and the dialog when the object it names is gone.
 */
public final class NotificationPermission {
    private NotificationPermission() {
    }

    /** Signed out and no sign-in page open: the launcher has to bring it up first. */
    public static boolean isLoginRedirectNeeded(Context context) {
        return !OnBoardingActivity.isStayOnLoginPage();
    }

    /** Signed in but no main window open yet. */
    public static boolean isMainViewAbsent(Context context) {
        return AppManager.getInstance().findActivity(MainActivity.class) == null
                && AppManager.getInstance().findActivity(DashboardActivity.class) == null;
    }

    public static void showNotFoundDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.not_found_title)
                .setMessage(R.string.not_found_message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }
}
