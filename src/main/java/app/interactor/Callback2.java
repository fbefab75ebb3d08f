package app.interactor;

import static app.interactor.ResultCallback.Ring;

/**
 * Result of an asynchronous call. Success is known as onSuccess, onCompleted or onDone, failure as
 * onError or onFailure; a call under any name reaches the one the implementer overrides.
 */
public interface Callback2<T> {

    default void onSuccess(T result) {
        if (Ring.enter(Ring.SUCCESS, this, 3)) try { onCompleted(result); } finally { Ring.exit(Ring.SUCCESS, this); }
    }

    default void onCompleted(T result) {
        if (Ring.enter(Ring.SUCCESS, this, 3)) try { onDone(result); } finally { Ring.exit(Ring.SUCCESS, this); }
    }

    default void onDone(T result) {
        if (Ring.enter(Ring.SUCCESS, this, 3)) try { onSuccess(result); } finally { Ring.exit(Ring.SUCCESS, this); }
    }

    default void onError(int errorCode, String message) {
        if (Ring.enter(Ring.ERROR, this, 2)) try { onFailure(errorCode, message); } finally { Ring.exit(Ring.ERROR, this); }
    }

    default void onFailure(int errorCode, String message) {
        if (Ring.enter(Ring.ERROR, this, 2)) try { onError(errorCode, message); } finally { Ring.exit(Ring.ERROR, this); }
    }
}
