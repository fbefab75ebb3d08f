package app.util2;

import android.app.Activity;

/**
 * Something to do with the next activity that shows (see ActivityWatcher). matches picks the
 * activity (any by default); the action itself is written under one of the names below, and the
 * watcher calls run.
 */
public abstract class ActivityAction {

    public boolean matches(Activity activity) {
        return true;
    }

    public void run(Activity activity) {
        onActivity(activity);
    }

    public void onActivity(Activity activity) {
        onActivityReady(activity);
    }

    public void onActivityReady(Activity activity) {
        perform(activity);
    }

    public void perform(Activity activity) {
    }
}
