/*
 * Forwards logging calls to Log; d and debug log at DEBUG, log at INFO and error at ERROR.
 */
package common;

import com.belrazo.util.Log;

/** Logging helper (also imported as logging.Logger / app.logging.Logger): writes through {@link Log}. */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, msg, args);
    }

    public static void debug(String tag, String msg, Object... args) {
        Log.d(tag, msg, args);
    }

    public static void log(String tag, String msg, Object... args) {
        Log.i(tag, msg, args);
    }

    public static void error(String tag, String msg, Object... args) {
        Log.e(tag, msg, args);
    }
}
