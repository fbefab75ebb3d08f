package app.binder.presenter;

/**
 * How many binder screens are bound right now (each bindBinder acquires, its cleanup releases).
 */
public final class DocOpenActions {
    private static int openCount;

    private DocOpenActions() {
    }

    public static synchronized void acquire() {
        openCount++;
    }

    public static synchronized void release() {
        if (openCount > 0) {
            openCount--;
        }
    }

    /** Some binder screen is open. */
    public static synchronized boolean isAnyOpen() {
        return openCount > 0;
    }
}
