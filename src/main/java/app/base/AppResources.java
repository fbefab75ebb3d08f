package app.base;

import android.content.Context;

import core.AppContext;

/** The app's strings and context, for code that has no context of its own. */
public final class AppResources {

    private AppResources() {
    }

    public static Context getContext() {
        return AppContext.getContext();
    }

    public static String getString(int resId, Object... args) {
        return AppContext.getString(resId, args);
    }

    public static String getFormattedString(int resId, Object... args) {
        return AppContext.getString(resId, args);
    }
}
