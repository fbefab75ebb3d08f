package com.belrazo.binder.ui.common;

import app.util2.Preferences;
import core.AppContext;

/** The app's settings, for code that has no context at hand. */
public final class PreferenceUtil {

    private PreferenceUtil() {
    }

    public static String getString(String key, String defaultValue) {
        return Preferences.getString(AppContext.getContext(), key, defaultValue);
    }

    public static void putString(String key, String value) {
        Preferences.putString(AppContext.getContext(), key, value);
    }
}
