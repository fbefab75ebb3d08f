/*
 * Writes one log line per binder event under a single tag, so that listener callbacks can be
 * traced. Every method is static and the class holds no state, so calls can come in any order. The
 * first group writes the message for each event. Load errors and load failures are logged at warn
 * level and everything else at debug. The second group are alias names that pass their arguments
 * unchanged to one of the first group, so several callback names share one log text. The listener
 * argument is passed along but is never written into any message.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.List;

import app.model2.BoardUser;

/**
 * Logs BinderEventListener callbacks on the OnBinderCallback tag.
 */
public final class BinderCallbackLogger {

    /**
     * Every message in the class goes out under this one tag, so changing it moves all
     * binder-callback lines at once.
     */
    private static final String TAG = "OnBinderCallback";

    public static void logContentEdited(BinderRepository.BinderEventListener listener, int type) {
        // The type is boxed and handed to Log.d as the placeholder argument. logStatusChanged and
        // onStatusChanged also end here, so a status change and a content edit produce the same
        // message text.
        Log.d(TAG, "onBaseObjectContentEdited: type={}", Integer.valueOf(type));
    }

    public static void logBinderDeleted(BinderRepository.BinderEventListener listener) {
        Log.d(TAG, "onBinderDeleted: ");
    }

    public static void logLoadError(BinderRepository.BinderEventListener listener, int code, String msg) {
        // The error code and message are logged at warn level. logErrorReceived and
        // onErrorReceived also reach this line.
        Log.w(TAG, "onBinderLoadError: code={}, message={}", Integer.valueOf(code), msg);
    }

    public static void logLoadFailed(BinderRepository.BinderEventListener listener, int code, String msg) {
        // Same shape as the load-error line but with a different event name, so the two failure
        // paths can be told apart in the log. logFailed and onFailed reach it too.
        Log.w(TAG, "onBinderLoadFailed: code={}, message={}", Integer.valueOf(code), msg);
    }

    public static void logLoadSuccess(BinderRepository.BinderEventListener listener, boolean success) {
        // The flag is written under the label upToDate, whatever name the caller gave it.
        Log.d(TAG, "onBinderLoadSuccess: upToDate={}", Boolean.valueOf(success));
    }

    public static void logMemberTyping(BinderRepository.BinderEventListener listener, BoardUser user, long time) {
        // Only the event name is written; the user and the time are not part of the message.
        Log.d(TAG, "onBinderMemberTyping: ");
    }

    public static void logMembersCreated(BinderRepository.BinderEventListener listener, List users) {
        // The user list is not logged, so an empty list and a full list give the same line. The
        // same holds for the deleted and updated member logs below.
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

    public static void logUpToDateFailed(BinderRepository.BinderEventListener listener, int code, String msg) {
        // Unlike the load error and load failure, this failure is logged at debug level rather
        // than warn.
        Log.d(TAG, "onBinderUpToDateFailed: code={}, message={}", Integer.valueOf(code), msg);
    }

    public static void logUpdated(BinderRepository.BinderEventListener listener) {
        Log.d(TAG, "onBinderUpdated: ");
    }

    public static void logUserEnterBinder(BinderRepository.BinderEventListener listener, BinderRepository.BinderMember member) {
        // The member is not written. logMemberChanged and onMemberChanged also arrive here, so a
        // member change is logged as onUserEnterBinder.
        Log.d(TAG, "onUserEnterBinder: ");
    }

    // The names the listeners use to reach the logs above.

    public static void logCleared(BinderRepository.BinderEventListener listener) {
        // Clearing a binder is logged as onBinderUpdated, the same as logBoardUpdated and
        // logUpdated, so these events cannot be told apart in the log.
        logUpdated(listener);
    }

    public static void onCleared(BinderRepository.BinderEventListener listener) {
        logUpdated(listener);
    }

    public static void logBoardUpdated(BinderRepository.BinderEventListener listener) {
        logUpdated(listener);
    }

    public static void logDeleted(BinderRepository.BinderEventListener listener) {
        // Both delete aliases produce the same onBinderDeleted line.
        logBinderDeleted(listener);
    }

    public static void onDeleted(BinderRepository.BinderEventListener listener) {
        logBinderDeleted(listener);
    }

    public static void logErrorReceived(BinderRepository.BinderEventListener listener, int code, String msg) {
        logLoadError(listener, code, msg);
    }

    public static void onErrorReceived(BinderRepository.BinderEventListener listener, int code, String msg) {
        logLoadError(listener, code, msg);
    }

    public static void logFailed(BinderRepository.BinderEventListener listener, int code, String msg) {
        logLoadFailed(listener, code, msg);
    }

    public static void onFailed(BinderRepository.BinderEventListener listener, int code, String msg) {
        logLoadFailed(listener, code, msg);
    }

    public static void logMemberChanged(BinderRepository.BinderEventListener listener, BinderRepository.BinderMember member) {
        logUserEnterBinder(listener, member);
    }

    public static void onMemberChanged(BinderRepository.BinderEventListener listener, BinderRepository.BinderMember member) {
        logUserEnterBinder(listener, member);
    }

    public static void logMembersAdded(BinderRepository.BinderEventListener listener, List users) {
        // The added and removed aliases map to the created and deleted logs, so the message names
        // differ from the caller's method name.
        logMembersCreated(listener, users);
    }

    public static void onMembersAdded(BinderRepository.BinderEventListener listener, List users) {
        logMembersCreated(listener, users);
    }

    public static void logMembersRemoved(BinderRepository.BinderEventListener listener, List users) {
        logMembersDeleted(listener, users);
    }

    public static void onMembersRemoved(BinderRepository.BinderEventListener listener, List users) {
        logMembersDeleted(listener, users);
    }

    public static void onMembersUpdated(BinderRepository.BinderEventListener listener, List users) {
        logMembersUpdated(listener, users);
    }

    public static void logRoutingUpdated(BinderRepository.BinderEventListener listener) {
        logRoutingStatusUpdated(listener);
    }

    public static void onRoutingUpdated(BinderRepository.BinderEventListener listener) {
        logRoutingStatusUpdated(listener);
    }

    public static void onRsvpUpdated(BinderRepository.BinderEventListener listener) {
        logRsvpUpdated(listener);
    }

    public static void onSessionsUpdated(BinderRepository.BinderEventListener listener) {
        logSessionsUpdated(listener);
    }

    public static void logStatusChanged(BinderRepository.BinderEventListener listener, int status) {
        // Example: onStatusChanged(listener, 7) calls logContentEdited(listener, 7), which logs
        // the content-edited message with 7 as its type argument.
        logContentEdited(listener, status);
    }

    public static void onStatusChanged(BinderRepository.BinderEventListener listener, int status) {
        logContentEdited(listener, status);
    }

    public static void onThumbnailUpdated(BinderRepository.BinderEventListener listener) {
        logThumbnailUpdated(listener);
    }

    public static void logTyping(BinderRepository.BinderEventListener listener, BoardUser user, long time) {
        logMemberTyping(listener, user, time);
    }

    public static void onTyping(BinderRepository.BinderEventListener listener, BoardUser user, long time) {
        logMemberTyping(listener, user, time);
    }

    public static void onUpToDate(BinderRepository.BinderEventListener listener) {
        logUpToDate(listener);
    }

    public static void logUpdateFailed(BinderRepository.BinderEventListener listener, int code, String msg) {
        // Both update-failure aliases land on the debug-level up-to-date failure log, not on the
        // warn-level load failure.
        logUpToDateFailed(listener, code, msg);
    }

    public static void onUpdateFailed(BinderRepository.BinderEventListener listener, int code, String msg) {
        logUpToDateFailed(listener, code, msg);
    }
}
