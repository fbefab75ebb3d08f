package com.belrazo.util;

/**
 * The app's logger: android.util.Log with message templates. Each {} in the message is replaced by
 * the next argument; a Throwable left over as the last argument is logged with its stack trace.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg, Object... args) {
        log(android.util.Log.VERBOSE, tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        log(android.util.Log.DEBUG, tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(android.util.Log.INFO, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(android.util.Log.WARN, tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(android.util.Log.ERROR, tag, msg, args);
    }

    private static void log(int priority, String tag, String msg, Object... args) {
        Throwable error = null;
        int count = args == null ? 0 : args.length;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            error = (Throwable) args[count - 1];
        }
        String text = format(msg, args, error != null ? count - 1 : count);
        if (error != null) {
            text = text + '\n' + android.util.Log.getStackTraceString(error);
        }
        android.util.Log.println(priority, tag == null ? "" : tag, text);
    }

    /** Fills the {} placeholders of msg with the first count arguments, in order. */
    static String format(String msg, Object[] args, int count) {
        if (msg == null) {
            return "null";
        }
        if (count <= 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder(msg.length() + 16 * count);
        int from = 0;
        int used = 0;
        while (used < count) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(msg, from, msg.length());
        return sb.toString();
    }
}
