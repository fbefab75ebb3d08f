package com.belrazo.mepwl.login;

import android.app.Activity;
import android.os.Bundle;

import app.res.MepClientInternal;
import app.util2.AppManager;
import meet.PendingTask;

/**
 * What follows a sign-up that ended signed in: the main window, then what the user asked for
 * before (the page's "pending_task" argument).
 */
public final class SignUpHelper {
    private SignUpHelper() {
    }

    public static void onSignUpSuccess(Bundle args) {
        Activity activity = AppManager.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        MepClientInternal.showMainWindow(activity);
        PendingTask task = args != null ? args.getParcelable("pending_task") : null;
        if (task != null) {
            task.run(activity);
        }
    }
}
