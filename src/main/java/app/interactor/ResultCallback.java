package app.interactor;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Result of an asynchronous call. The success and the failure are each known under three names;
 * an implementer overrides one of each, and a call under any of the names reaches it: each name
 * forwards to the next, round the ring, until the overridden one is met (or the ring is closed).
 */
public interface ResultCallback<T> {

    default void onSuccess(T result) {
        if (Ring.enter(Ring.SUCCESS, this, 3)) try { onCompleted(result); } finally { Ring.exit(Ring.SUCCESS, this); }
    }

    default void onCompleted(T result) {
        if (Ring.enter(Ring.SUCCESS, this, 3)) try { onResult(result); } finally { Ring.exit(Ring.SUCCESS, this); }
    }

    default void onResult(T result) {
        if (Ring.enter(Ring.SUCCESS, this, 3)) try { onSuccess(result); } finally { Ring.exit(Ring.SUCCESS, this); }
    }

    default void onError(int errorCode, String message) {
        if (Ring.enter(Ring.ERROR, this, 3)) try { onFailure(errorCode, message); } finally { Ring.exit(Ring.ERROR, this); }
    }

    default void onFailure(int errorCode, String message) {
        if (Ring.enter(Ring.ERROR, this, 3)) try { onFailed(errorCode, message); } finally { Ring.exit(Ring.ERROR, this); }
    }

    default void onFailed(int errorCode, String message) {
        if (Ring.enter(Ring.ERROR, this, 3)) try { onError(errorCode, message); } finally { Ring.exit(Ring.ERROR, this); }
    }

    /**
     * Counts, per callback and thread, the forwarding steps under way, so that a callback which
     * overrides none of the names of a ring ends after one turn instead of forwarding for ever.
     */
    final class Ring {
        static final ThreadLocal<Map<Object, Integer>> SUCCESS = ThreadLocal.withInitial(IdentityHashMap::new);
        static final ThreadLocal<Map<Object, Integer>> ERROR = ThreadLocal.withInitial(IdentityHashMap::new);
        private Ring() {
        }

        public static boolean enter(ThreadLocal<Map<Object, Integer>> ring, Object callback, int names) {
            Map<Object, Integer> steps = ring.get();
            Integer n = steps.get(callback);
            if (n != null && n >= names - 1) {
                return false;
            }
            steps.put(callback, n == null ? 1 : n + 1);
            return true;
        }

        public static void exit(ThreadLocal<Map<Object, Integer>> ring, Object callback) {
            Map<Object, Integer> steps = ring.get();
            int n = steps.get(callback) - 1;
            if (n == 0) {
                steps.remove(callback);
            } else {
                steps.put(callback, n);
            }
        }
    }
}
