package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.SharedPreferences;

import core.AppContext;

/**
 * The unsent text of the message inputs, kept on the device under a key per chat.
 */
public final class DraftStore {
    private static final String PREFS = "chat_drafts";

    private DraftStore() {
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String get(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
