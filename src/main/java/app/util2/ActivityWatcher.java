/*
 * Holds actions until an activity they match is in the foreground, then runs each one on that
 * activity once. getInstance builds the singleton, registers it for the current Application's
 * lifecycle callbacks and starts it with the top activity as the resumed one. onActivityResumed
 * and onActivityPaused keep that field current. register runs an action at once when the resumed
 * activity matches and otherwise queues it. onActivityResumed takes the matching actions out of
 * the queue and runs them.
 */
package app.util2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import core.AppContext;

/**
 * Runs actions on an activity once one that the action matches is showing: at once when the
 * current activity matches, else when the next matching activity resumes. Each action runs once.
 */
public final class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ActivityWatcher";
    private static ActivityWatcher instance;

    private final List<ActivityAction> actions = new ArrayList<>();
    private Activity resumed;
    private Application application;

    private ActivityWatcher() {
    }

    public static synchronized ActivityWatcher getInstance() {
        Application app = AppContext.getInstance().getApplication();
        // A different non-null Application replaces the singleton, and actions queued on the old
        // instance are not carried over to the new one.
        if (instance == null || (app != null && app != instance.application)) {
            // first use, or another Application (a new run of the app): watch its activities
            instance = new ActivityWatcher();
            instance.application = app;
            if (app != null) {
                app.registerActivityLifecycleCallbacks(instance);
            }
            Activity current = AppManager.getInstance().getTopActivity();
            if (current != null && !current.isFinishing()) {
                instance.resumed = current;
            }
        }
        return instance;
    }

    /** Runs action with a matching activity, now if the showing one matches. */
    public void register(ActivityAction action) {
        // The field is read once into a local, so the finishing check, the match and the run all
        // use the same activity even if a callback changes the field meanwhile.
        Activity current = resumed;
        if (current != null && !current.isFinishing() && action.matches(current)) {
            Log.d(TAG, "register: run now on {}", current);
            action.run(current);
            return;
        }
        synchronized (actions) {
            actions.add(action);
        }
    }

    public void add(ActivityAction action) {
        register(action);
    }

    public void addAction(ActivityAction action) {
        register(action);
    }

    public void registerAction(ActivityAction action) {
        register(action);
    }

    public void runWhenActive(ActivityAction action) {
        register(action);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = activity;
        // Due actions are collected under the lock and run only after it is released. An action
        // that registers another one on this thread therefore adds to the list after the iteration
        // ends. Because the field is already set above, such an action runs at once when it
        // matches.
        List<ActivityAction> due = new ArrayList<>();
        synchronized (actions) {
            Iterator<ActivityAction> it = actions.iterator();
            while (it.hasNext()) {
                ActivityAction a = it.next();
                if (a.matches(activity)) {
                    due.add(a);
                    it.remove();
                }
            }
        }
        for (ActivityAction a : due) {
            a.run(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The field is cleared only when the tracked activity pauses. A late pause from an older
        // activity leaves a newer resumed one in place.
        if (resumed == activity) {
            resumed = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
