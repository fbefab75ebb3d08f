/*
 * Tracks activities in one static stack of weak references, oldest at the bottom, so being tracked
 * never keeps an activity in memory. Every walk over the stack drops entries whose activity was
 * collected. The finish and remove methods also drop entries that match by identity or by exact
 * runtime class. Lookups return the oldest live match, while getTopActivity and
 * popActivitiesExcept work from the newest end. Entries enter only through push and leave only
 * through these methods, so the stack holds only what callers have reported.
 */
package app.util2;

import android.app.Activity;

import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

/**
 * Activity管理类
 */
public class AppManager {

    /**
     * 当前在栈中的Activity
     */
    private static Stack<WeakReference<Activity>> activities = new Stack<>();
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static volatile AppManager instance = new AppManager();

    private AppManager() {
    }

    /**
     * 单一实例
     *
     * @return instance of AppManager
     */
    public static AppManager getInstance() {
        return instance;
    }


    /**
     * Appends to the top; pushing the same activity twice makes two entries, and finishActivity
     * and removeActivity clear both.
     */
    public void push(final Activity activity) {
        activities.add(new WeakReference<>(activity));
    }


    /**
     * Deletes through the iterator so the walk stays valid while entries for collected activities
     * are removed.
     */
    public void removeDestroyed() {
        Iterator<WeakReference<Activity>> iter = activities.iterator();
        while (iter.hasNext()) {
            if (iter.next().get() == null) {
                iter.remove();
            }
        }
    }


    /**
     * Drops every entry for this exact instance, plus any cleared entries met on the way, then
     * finishes it even if it was never tracked; null is ignored.
     */
    public void finishActivity(final Activity activity) {
        if (activity != null) {
            Iterator<WeakReference<Activity>> iter = activities.iterator();
            while (iter.hasNext()) {
                Activity a = iter.next().get();
                if (a == null) {
                    iter.remove();
                    continue;
                }

                // find correct activity in list and remove it
                if (a == activity) {
                    iter.remove();
                }
            }

            // finish it anyway
            activity.finish();
        }
    }


    /**
     * Compares the exact runtime class, so instances of a subclass of cls are not finished; each
     * match is removed before finish is called.
     */
    public void finishActivitiesOf(final Class<?> cls) {
        Iterator<WeakReference<Activity>> iter = activities.iterator();
        while (iter.hasNext()) {
            final Activity a = iter.next().get();
            if (a == null) {
                iter.remove();
                continue;
            }
            if (a.getClass().equals(cls)) {
                iter.remove();
                a.finish();
            }
        }
    }


    /**
     * Finishes and removes every live activity whose class is not exactly cls; instances of cls
     * keep their place and order.
     */
    public void finishAllExcept(final Class<?> cls) {
        Activity a;
        Iterator<WeakReference<Activity>> iter = activities.iterator();
        while (iter.hasNext()) {
            a = iter.next().get();
            if (a == null) {
                iter.remove();
                continue;
            }
            // keep activities of the given class
            if (a.getClass().equals(cls)) {
                continue;
            }
            iter.remove();
            a.finish();
        }
    }

    /**
     * check if exist activity with same class
     *
     * @param cls
     */
    public Activity findActivity(final Class<?> cls) {

        // Walks from the bottom, so the oldest live instance of exactly cls is returned; cleared
        // entries are skipped here but not removed.
        Activity a;
        Iterator<WeakReference<Activity>> iter = activities.iterator();

        while (iter.hasNext()) {
            a = iter.next().get();
            if (a != null) {
                if (a.getClass().equals(cls)) {
                    return a;
                }
            }
        }

        return null;
    }

    /**
     * get ActitiVity By Name
     *
     * @param className
     * @return activity
     */
    public Activity findActivityByName(final String className) {

        // Compares against getClass().getName(), the fully qualified name, so a simple class name
        // never matches; the oldest live match wins.
        Activity a;
        Iterator<WeakReference<Activity>> iter = activities.iterator();
        while (iter.hasNext()) {
            a = iter.next().get();
            if (a != null) {
                if (a.getClass().getName().equals(className)) {
                    return a;
                }

            }
        }

        return null;
    }

    /**
     * get top activity in stack.
     *
     * @return top activity
     */
    public Activity getTopActivity() {
        // Pruning first keeps lastElement from being a reference that was already cleared at this
        // point.
        removeDestroyed();
        if (activities.empty()) {
            return null;
        }
        return activities.lastElement().get();

    }


    /**
     * Pops and finishes from the top until target is on top, and target itself stays. If target is
     * not in the stack, every entry is popped. Cleared entries are popped without a finish call,
     * and a null target stops at the first cleared entry that reaches the top.
     */
    public void popActivitiesExcept(final Activity target) {
        Activity top;
        while (!activities.isEmpty()) {
            // check if target found and stop immediately
            top = activities.peek().get();
            if (top == target) {
                break;
            }

            top = activities.pop().get();
            if (top != null) {
                Log.d("AppManager", "popActivitiesExcept: finishing activity={}...", top);
                top.finish();
            }
        }
    }


    /**
     * Same walk as finishActivity, but it only drops entries and never calls finish.
     */
    public void removeActivity(final Activity activity) {
        if (activity != null) {
            Iterator<WeakReference<Activity>> iter = activities.iterator();
            while (iter.hasNext()) {
                Activity a = iter.next().get();
                if (a == null) {
                    iter.remove();
                    continue;
                }

                // find correct activity in list and remove it
                if (a == activity) {
                    iter.remove();
                }
            }
        }
    }
}
