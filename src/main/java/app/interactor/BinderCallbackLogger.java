package app.interactor;

import com.belrazo.util.Log;

import java.util.List;

import app.model2.BoardUser;

/**
 * Logs BinderEventListener callbacks on the OnBinderCallback tag.
 */
public final class BinderCallbackLogger {

    /**
     * Every method logs under this single tag, so filtering on it shows all binder callbacks
     * together.
     */
    private static final String TAG = "OnBinderCallback";

    /**
     * No method here reads the listener argument, so passing null never throws.
     */
    public static void logContentEdited(BinderRepository.BinderEventListener listener, int type) {
        Log.d(TAG, "onBaseObjectContentEdited: type={}", Integer.valueOf(type));
    }

    public static void logBinderDeleted(BinderRepository.BinderEventListener listener) {
        Log.d(TAG, "onBinderDeleted: ");
    }

    /**
     * Load errors and load failures log at warn level. The other callbacks, including up-to-date
     * failures, log at debug.
     */
    public static void logLoadError(BinderRepository.BinderEventListener listener, int code, String msg) {
        Log.w(TAG, "onBinderLoadError: code={}, message={}", Integer.valueOf(code), msg);
    }

    public static void logLoadFailed(BinderRepository.BinderEventListener listener, int code, String msg) {
        Log.w(TAG, "onBinderLoadFailed: code={}, message={}", Integer.valueOf(code), msg);
    }

    /**
     * The parameter is logged under the key upToDate, boxed to fill the placeholder.
     */
    public static void logLoadSuccess(BinderRepository.BinderEventListener listener, boolean success) {
        Log.d(TAG, "onBinderLoadSuccess: upToDate={}", Boolean.valueOf(success));
    }

    /**
     * Only the event name is written. The user, time and member lists passed to this method and
     * the member methods are not logged.
     */
    public static void logMemberTyping(BinderRepository.BinderEventListener listener, BoardUser user, long time) {
        Log.d(TAG, "onBinderMemberTyping: ");
    }

    public static void logMembersCreated(BinderRepository.BinderEventListener listener, List users) {
        Log.d(TAG, "onBinderMembersCreated: ");
    }

    public static void logMembersDeleted(BinderRepository.BinderEventListener listener, List users) {
        Log.d(TAG, "onBinderMembersDeleted: ");
    }

    public static void logMembersUpdated(BinderRepository.BinderEventListener listener, List users) {
        Log.d(TAG, "onBinderMembersUpdated: ");
    }

    public static void logRsvpUpdated(BinderRepository.BinderEventListener listener) {
        Log.d(TAG, "onBinderRSVPUpdated: ");
    }

    public static void logRoutingStatusUpdated(BinderRepository.BinderEventListener listener) {
        Log.d(TAG, "onBinderRoutingStatusUpdated: ");
    }

    public static void logSessionsUpdated(BinderRepository.BinderEventListener listener) {
        Log.d(TAG, "onBinderSessionsUpdated: ");
    }

    public static void logThumbnailUpdated(BinderRepository.BinderEventListener listener) {
        Log.d(TAG, "onBinderThumbnailUpdated: ");
    }

    public static void logUpToDate(BinderRepository.BinderEventListener listener) {
        Log.d(TAG, "onBinderUpToDate: ");
    }

    /**
     * This logs at debug even though it reports a failure code, unlike logLoadError and
     * logLoadFailed.
     */
    public static void logUpToDateFailed(BinderRepository.BinderEventListener listener, int code, String msg) {
        Log.d(TAG, "onBinderUpToDateFailed: code={}, message={}", Integer.valueOf(code), msg);
    }

    public static void logUpdated(BinderRepository.BinderEventListener listener) {
        Log.d(TAG, "onBinderUpdated: ");
    }

    /**
     * Only the event name is written; the member argument is not logged.
     */
    public static void logUserEnterBinder(BinderRepository.BinderEventListener listener, BinderRepository.BinderMember member) {
        Log.d(TAG, "onUserEnterBinder: ");
    }

}
