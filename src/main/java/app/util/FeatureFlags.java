/*
 * Creates interface proxies bound to a handler, and tests whether a feature name is present in a
 * flag collection, also accepting a ":dev" suffixed name on eng or userdebug builds.
 */
package app.util;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;

public class FeatureFlags {

    /**
     * Returns null when no handler is given; otherwise the proxy is created with this class's
     * loader.
     */
    public static <T> T newProxy(Class<T> interfaceType, final InvocationHandler handler) {
        if (handler == null) {
            return null;
        }

        Object proxy = Proxy.newProxyInstance(FeatureFlags.class.getClassLoader(),
                new Class[]{interfaceType}, handler);
        return interfaceType.cast(proxy);
    }

    public static boolean isEnabled(Collection<String> flags, String featureName) {
        // For example, flags {"chat:dev"} enable "chat" only on a debug build.
        return flags.contains(featureName)
                // The ":dev" variant only counts on debug builds
                || (isDebugBuild() && flags.contains(featureName + ":dev"));
    }

    private static boolean isDebugBuild() {
        return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
    }
}
