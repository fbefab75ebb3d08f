/*
 * Reads and writes app settings in one private SharedPreferences file opened from the application
 * context, so every caller sees the same store. get and put pick the typed accessor from the
 * runtime type of the default or the value. The typed helpers either go through put or read the
 * store directly.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value settings, in one SharedPreferences file. get() returns the stored value with
 * the type of its default (Boolean, Integer, Long, Float or String).
 */
public final class Preferences {

    private static final String FILE = "app_preferences";

    private Preferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences p = prefs(context);
        if (defaultValue instanceof Boolean) {
            // A key stored under another type makes the typed getter throw ClassCastException.
            return p.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return p.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return p.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return p.getFloat(key, (Float) defaultValue);
        }
        // Other defaults fall back to text: put(ctx, "k", 2.5) stores "2.5", and get(ctx, "k",
        // 0.0) then returns that String, not a Double.
        return p.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }

    /** Stores value under key; types other than Boolean, Integer, Long and Float are stored as text. */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor e = prefs(context).edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            e.putFloat(key, (Float) value);
        } else if (value == null) {
            // A null value deletes the key, so putString(ctx, key, null) works as remove.
            e.remove(key);
        } else {
            e.putString(key, String.valueOf(value));
        }
        // apply updates the in-memory copy at once and writes to disk in the background, without
        // reporting a failure.
        e.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // The boolean is boxed to Boolean, which selects the putBoolean branch of put.
        put(context, key, value);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        put(context, key, value);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
