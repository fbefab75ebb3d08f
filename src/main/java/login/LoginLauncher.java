/*
 * Builds the portal sign-in intent with IntentHelper from the account's domain, org, email, phone
 * and pending task, then starts it from the given activity.
 */
package login;

import android.app.Activity;
import android.content.Intent;

import app.call.util.IntentHelper;
import app.model2.OrgConfig;
import meet.PendingTask;

/**
 * Opens the sign-in page of an account's portal, with what to do once signed in.
 */
public final class LoginLauncher {
    private LoginLauncher() {
    }

    public static void launchLoginForAccount(Activity activity, String domain, String email, String phone,
                                             PendingTask task, OrgConfig org, boolean popUpBiometricPrompt,
                                             boolean clearTop) {
        Intent intent = IntentHelper.createIntent(activity, domain, org, email, phone, task, popUpBiometricPrompt, false);
        if (clearTop) {
            // With clearTop, a sign-in activity already in the task is brought forward and gets
            // the new intent, and the activities above it are closed, instead of a second copy
            // being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(intent);
    }
}
