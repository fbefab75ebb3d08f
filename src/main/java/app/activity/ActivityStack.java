package app.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.util2.AppManager;

import java.util.ArrayList;
import java.util.List;

/** The app's open activities, oldest first, kept from the activity lifecycle. */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {

    private static final ActivityStack INSTANCE = new ActivityStack();

    private final List<Activity> activities = new ArrayList<>();
    private Application application;
    private boolean monitoring;

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public void attach(Application application) {
        if (this.application != application) {
            // another Application (a new run of the app): follow its activities, not the old ones
            synchronized (this) {
                activities.clear();
            }
            monitoring = false;
        }
        this.application = application;
    }

    /** Starts following the activities of the attached Application. */
    public void startMonitor() {
        if (application != null && !monitoring) {
            application.registerActivityLifecycleCallbacks(this);
            monitoring = true;
        }
    }

    public synchronized List<Activity> getActivities() {
        return new ArrayList<>(activities);
    }

    /** The newest activity that is not finishing, or null. */
    public synchronized Activity getTopActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    public Activity getCurrentActivity() {
        return getTopActivity();
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.remove(activity);
        activities.add(activity);
        AppManager.getInstance().push(activity);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        // The resumed activity is the one on top.
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        AppManager.getInstance().removeActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
