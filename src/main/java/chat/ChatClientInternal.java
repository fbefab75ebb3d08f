/*
 * Sets up shared app state at startup and tears down the signed-in session on request. Both
 * teardown entry points, unlink and localUnlink, first clean up the audit log and end any active
 * meet session. They then hand off to the session interactor, unlink through its unlink call and
 * localUnlink through its unlinkLocal call. The meet callbacks are posted to the main thread, and
 * the unlink continues whether the meet session ended cleanly or not. On success each path sets
 * the AppContext cleanup flag, the full unlink also resets AppContext state, and errors are mapped
 * through ErrorMapper before reaching the caller's optional callback.
 */
package chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.meetsdk.ApiCallback;

import app.client.SdkClient;
import app.core.ErrorMapper;
import app.core.InteractorFactory;

import handler.DefaultPageHandler;
import handler.DefaultSessionHandler;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.page.BaseTemplateListFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import feature.FeatureToggles;

import app.activity.ActivityStack;

import core.AppContext;
import sdk.SdkProvider;
import app.util2.CameraIntents;
import app.interactor.ResultCallback;
import app.interactor.AuditLogInteractor;
import app.interactor.AuditLogInteractorImpl;

public class ChatClientInternal {
    /**
     * Handler on the main looper, used to move the continuation after the meet SDK's endSession
     * callback onto the main thread, so the unlink and the caller's callback run there.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs only the interactor unlink with no audit-log or meet handling; unlink() reaches it
     * after those steps are done.
     */
    static void unlinkWithSdk(@Nullable ApiCallback<Void> callback) {
        unlinkUsingSdk(callback);
    }

    /**
     * Runs only the interactor local unlink with no audit-log or meet handling; localUnlink()
     * reaches it after those steps are done.
     */
    static void unlinkLocal(@Nullable ApiCallback<Void> callback) {
        unlinkLocallyCallback(callback);
    }

    static void cleanup() {
        performCleanup();
    }

    /**
     * Sets the cleanup flag on AppContext; both unlink success paths call it, and neither error
     * path does.
     */
    private static void performCleanup() {
        Log.d("ChatClientInternal", "cleanup() called");
        AppContext.getInstance().setCleanup(true);
    }

    /**
     * Registers the application and default session and page handlers in shared singletons, and
     * sets the package name used by CameraIntents, before any process-specific setup.
     */
    public static void initialize(@NonNull final Application application) {
        Log.i("ChatClientInternal", "initialize() called with: application = {}", application);
        AppContext.getInstance().setApplication(application);
        CameraIntents.appPackageName = application.getPackageName();
        AppContext.getInstance().setSessionHandler(new DefaultSessionHandler());
        BaseTemplateListFragment.setHandler(new DefaultPageHandler());
        FeatureToggles.getInstance().init(application);
        Foreground.init();
        // In a background process only the shared setup above runs; the activity stack is attached
        // and monitored only in the UI process.
        if (AndroidUtils.isBackgroundProcess(application)) {
            Log.i("ChatClientInternal", "MXClient, is remoteService");
        } else {
            ActivityStack.getInstance().attach(application);
            ActivityStack.getInstance().startMonitor();
        }
    }

    public static boolean isLoggedIn() {
        // Logged-in state is the connection state of the client from SdkProvider, not anything
        // stored in AppContext.
        return getSession().isConnected();
    }

    /**
     * Same sequence as unlink, but it finishes through the interactor's unlinkLocal, and on
     * success it does not call AppContext.resetState.
     */
    public static void localUnlink(@Nullable final ApiCallback<Void> apiCallback) {
        Log.d("ChatClientInternal", "localUnlink() called with: apiCallback = {}", apiCallback);
        final AuditLogInteractor auditLogInteractor = AuditLogInteractorImpl.getInstance();
        auditLogInteractor.cleanup();
        // end the activated MeetSession before unlink
        if (MeetManager.hasActiveSession()) {
            Log.i("ChatClientInternal", "cleanup: meet session is not null and end it now.");
            MeetManager.getMeetSession().endSession(new com.belrazo.meetsdk.MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    // Posting rather than calling directly keeps the unlink and the caller's
                    // callback on the main thread.
                    mainHandler.post(() -> unlinkOnError(apiCallback));
                }

                @Override
                public void onSuccess(Void aVoid) {
                    mainHandler.post(() -> unlinkOnSuccess(apiCallback));
                }

                private void unlinkOnSuccess(@Nullable final ApiCallback<Void> apiCallback) {
                    unlinkLocal(apiCallback);
                }

                private void unlinkOnError(@Nullable final ApiCallback<Void> apiCallback) {
                    unlinkLocal(apiCallback);
                }
            });

        } else {
            unlinkLocal(apiCallback);
        }
    }

    /**
     * On success the cleanup flag is set before the caller hears onSuccess(null); on error the raw
     * code is logged, mapped and passed on, and a null callback makes both outcomes silent.
     */
    private static void unlinkLocallyCallback(@Nullable ApiCallback<Void> apiCallback) {
        InteractorFactory.getInstance().getSessionInteractor().unlinkLocal(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.i("ChatClientInternal", "unlink: success");
                cleanup();
                if (apiCallback != null) {
                    apiCallback.onSuccess(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w("ChatClientInternal", "unlink: onError() called with: errCode = {}, errMsg = {}", errorCode, errorMessage);
                // The message is regenerated from the mapped code, so the caller gets a code and
                // message that match each other; the interactor's original text appears only in
                // the log.
                errorCode = ErrorMapper.mapErrorCode(errorCode);
                errorMessage = ErrorMapper.getErrorMessage(errorCode);
                if (apiCallback != null) {
                    apiCallback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Like unlinkLocallyCallback, but on success it also calls AppContext.resetState after setting
     * the cleanup flag, and only then notifies the caller.
     */
    private static void unlinkUsingSdk(@Nullable final ApiCallback<Void> apiCallback) {
        InteractorFactory.getInstance().getSessionInteractor().unlink(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.i("ChatClientInternal", "unlink: success");
                cleanup();
                AppContext.resetState();
                if (apiCallback != null) {
                    apiCallback.onSuccess(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w("ChatClientInternal", "unlink: onError() called with: errCode = {}, errMsg = {}", errorCode, errorMessage);
                errorCode = ErrorMapper.mapErrorCode(errorCode);
                errorMessage = ErrorMapper.getErrorMessage(errorCode);
                if (apiCallback != null) {
                    apiCallback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    private static SdkClient getSession() {
        return SdkProvider.getSdk();
    }

    /**
     * Full unlink: audit-log cleanup, then the meet session is ended if one is active, then the
     * interactor unlink through unlinkWithSdk.
     */
    public static void unlink(@Nullable final ApiCallback<Void> apiCallback) {
        Log.d("ChatClientInternal", "unlink() called with: apiCallback = {}", apiCallback);
        final AuditLogInteractor auditLogInteractor = AuditLogInteractorImpl.getInstance();
        auditLogInteractor.cleanup();
        // end the activated MeetSession before unlink
        if (MeetManager.hasActiveSession()) {
            Log.i("ChatClientInternal", "cleanup: meet session is not null and end it now.");
            // As in localUnlink, success and error both continue to unlinkWithSdk on the main
            // thread, so a meet error only delays the unlink.
            MeetManager.getMeetSession().endSession(new com.belrazo.meetsdk.MeetCallback<Void>() {
                @Override
                public void onError(MeetError error) {
                    mainHandler.post(() -> unlinkOnError(apiCallback));

                }

                @Override
                public void onSuccess(Void aVoid) {
                    mainHandler.post(() -> unlinkOnSuccess(apiCallback));
                }

                private void unlinkOnSuccess(@Nullable final ApiCallback<Void> apiCallback) {
                    unlinkWithSdk(apiCallback);
                }

                private void unlinkOnError(@Nullable final ApiCallback<Void> apiCallback) {
                    unlinkWithSdk(apiCallback);
                }
            });

        } else {
            unlinkWithSdk(apiCallback);
        }

    }

}
