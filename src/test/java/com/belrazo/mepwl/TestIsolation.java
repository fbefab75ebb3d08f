package com.belrazo.mepwl;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import java.util.EnumSet;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Ends each test so that nothing of it reaches the next one, whatever their order: robolectric.properties names this
 * shadow of Application for every test, and Robolectric ends each test with the application's onTerminate.
 * <ul>
 * <li>Every screen the test left open is paused, stopped and destroyed as Android closes it, so none of it (its
 * subscriptions, the dashboard's endless join pulse while a meeting runs) goes on. A screen that fails to close is
 * reported, not the test.</li>
 * <li>The app's FileProvider forgets the folders it found: each test has a data folder of its own.</li>
 * </ul>
 */
@Implements(Application.class)
public class TestIsolation extends ShadowApplication {
    @Implementation
    protected void onTerminate() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Stage stage : EnumSet.range(Stage.CREATED, Stage.RESTARTED)) {
            for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                try {
                    if (stage == Stage.RESUMED) {
                        instrumentation.callActivityOnPause(screen);
                    }
                    if (stage != Stage.CREATED && stage != Stage.STOPPED) {
                        instrumentation.callActivityOnStop(screen);
                    }
                    instrumentation.callActivityOnDestroy(screen);
                } catch (RuntimeException e) {
                    System.err.println("closing " + screen + " after the test failed: " + e);
                }
            }
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }
}
