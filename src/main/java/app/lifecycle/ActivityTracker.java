/*
 * Tracks the app's activities through the Application lifecycle callbacks: once init registers the
 * single shared instance, resume and stop events update which activity is on top and whether the
 * app's process is in the foreground, and a ForegroundListener is told of each change. The
 * foreground field holds the result of a process-importance check that runs on each resume and
 * stop, and onBackground fires only when that result flips. Resume always sends onForeground
 * first, with the flag as it stood before the check.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.util.Log;

import java.util.List;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static String TAG = "a";

    private static ActivityTracker instance;
    protected Application application;
    protected Activity topActivity;
    protected ForegroundListener listener;
    protected boolean foreground;

    private ActivityTracker() { }

    /**
     * True only when a running process whose name equals the package name has
     * IMPORTANCE_FOREGROUND, so a process with any other name, such as one with a ":" suffix,
     * never matches. Returns false before init has set the application, or when the process list
     * is null.
     */
    private boolean isAppInForeground() {
        if (application == null) {
            return false;
        }

        final ActivityManager activityManager =
                (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcessInfo : runningAppProcesses) {
            if (appProcessInfo.processName.equals(application.getPackageName())
                    && appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates the instance lazily on the first call; every later call returns that same object.
     */
    public static ActivityTracker getInstance() {
        Log.w(TAG, "getInstance");
        if (instance == null) {
            instance = new ActivityTracker();
        }

        return instance;
    }

    public Activity getTopActivity() {
        Log.w(TAG, "getTopActivity mTopActivity=" + topActivity);
        return topActivity;
    }

    /**
     * The null check runs after the field is assigned, so a null argument leaves the field null
     * and throws. Otherwise this tracker receives the lifecycle callbacks of the application's
     * activities from then on.
     */
    public void init(Application application) throws Exception {
        this.application = application;
        if (this.application == null) {
            throw new Exception("Invalid Application Context!");
        }

        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Returns the negation of the field, which is true when the last process check found the app
     * in the foreground. Before any check has run, the field is false, so this returns true.
     */
    public boolean isForeground() {
        return !foreground;
    }

    public void setListener(ForegroundListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.w(TAG, "onActivityCreated activity=" + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.w(TAG, "onActivityDestroyed activity=" + activity);

        // Only the tracked top activity clears it. The listener then gets onForeground with a null
        // activity and the unchanged flag.
        if (topActivity == activity) {
            topActivity = null;
            if (listener != null) {
                listener.onForeground(foreground, null);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.w(TAG, "onActivityPaused activity=" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.w(TAG, "onActivityResumed activity=" + activity);
        topActivity = activity;
        if (listener != null) {
            listener.onForeground(foreground, activity);
        }

        // The field stores the inverse of the check, so it is true when the app is not in the
        // foreground. Example: with the field false and no matching foreground process,
        // isBackground is true, so the field becomes true and onBackground(true, top) fires; a
        // second identical result fires nothing.
        boolean isBackground = !isAppInForeground();
        if (foreground != isBackground) {
            foreground = isBackground;
            if (listener != null) {
                listener.onBackground(foreground, topActivity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.w(TAG, "onActivitySaveInstanceState activity=" + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.w(TAG, "onActivityStarted activity=" + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.w(TAG, "onActivityStopped activity=" + activity);
        // Same check as on resume, but topActivity is kept, so onBackground gets the last resumed
        // activity.
        boolean isBackground = !isAppInForeground();
        if (foreground != isBackground) {
            foreground = isBackground;
            if (listener != null) {
                listener.onBackground(foreground, topActivity);
            }
        }
    }

    public interface ForegroundListener {
        void onForeground(boolean inBackground, Activity activity);

        void onBackground(boolean inBackground, Activity activity);
    }
}
