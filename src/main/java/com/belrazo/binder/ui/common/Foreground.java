/*
 * Counts the app's activities that are between onStart and onStop through lifecycle callbacks.
 * init registers these callbacks once on the Application, and get and getInstance also go through
 * init. A count above zero means foreground. Listeners hear only the crossings from 0 to 1 and
 * from 1 to 0, and the count starts at zero at registration.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import core.AppContext;

/** Whether the app has a started activity (is in the foreground); listeners hear each change. */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Created and registered once, under the class lock in init.
     */
    private static Foreground instance;

    /**
     * Copy-on-write, so a listener may add or remove listeners from inside its own callback
     * without breaking the loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Changed only in the lifecycle callbacks, which the framework delivers on the main thread.
     */
    private int started;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /** Starts following the activities of the app's Application (AppContext must have it). */
    public static synchronized Foreground init() {
        if (instance == null) {
            instance = new Foreground();
            ((Application) AppContext.getContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get() {
        return init();
    }

    public static Foreground getInstance() {
        return init();
    }

    public boolean isForeground() {
        return started > 0;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the step from 0 to 1 notifies. Moving between activities starts the new one before
        // stopping the old, so the count goes 1, 2, 1 and listeners hear nothing.
        if (++started == 1) {
            for (Listener l : listeners) {
                l.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when a stop arrives for an activity that
        // was started before registration.
        if (started > 0 && --started == 0) {
            for (Listener l : listeners) {
                l.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
