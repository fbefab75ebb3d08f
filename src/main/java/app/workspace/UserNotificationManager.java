/*
 * Sends the current user's notification requests through SdkClient and keeps a NotificationCache
 * for notification listeners. Each request gets a fresh random UUID as request id and the user
 * object id as access token. Dismiss responses reach the caller's Callback as onCompleted(null) on
 * success or onError with the response's code and message, and with a null callback they are only
 * logged. reportAccessTime sends the current time, and its response is only logged.
 */
package app.workspace;

import com.belrazo.util.Log;

import java.util.Collections;
import java.util.UUID;

import app.client.SdkClient;
import app.interactor.Callback;
import app.model2.ChatConfig;
import app.model2.Notification2;
import app.protocol.Request;
import app.protocol.Response;

public final class UserNotificationManager {
    private static final String TAG = UserNotificationManager.class.getSimpleName();
    private final SdkClient sdkClient;
    /**
     * Created with the client in the constructor; listeners register on it and clearCache resets
     * it.
     */
    private final NotificationCache notificationCache;
    private final ChatConfig userInfo;

    private static void onAccessTimeUpdated(Response response, String requestId) {
        Log.d(TAG, "updateAccessedTime: response={}", response);
    }

    UserNotificationManager(SdkClient sdkClient, ChatConfig userInfo) {
        this.sdkClient = sdkClient;
        this.userInfo = userInfo;
        this.notificationCache = new NotificationCache(sdkClient);
    }

    void clearCache() {
        this.notificationCache.resetCache();
    }

    public void addNotificationListener(ObjectListener<Notification2> objectListener) {
        this.notificationCache.addListener(objectListener);
    }

    public void removeNotificationListener(ObjectListener<Notification2> objectListener) {
        this.notificationCache.removeListener(objectListener);
    }

    public void dismissNotification(Notification2 notification2, final Callback<Void> callback) {
        Request request = new Request("USER_REMOVE_NOTIFICATIONS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setAccessToken(this.sdkClient.getUserObjectId());
        // A single-element set, so only this notification's id is sent.
        request.addParam("notifications", Collections.singleton(notification2.getId()));
        this.sdkClient.sendRequest(request, (response, requestId) -> onDismissed(callback, response, requestId));
    }

    public void dismissNotificationsBefore(long j, final Callback<Void> callback) {
        Request request = new Request("USER_REMOVE_NOTIFICATIONS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setAccessToken(this.sdkClient.getUserObjectId());
        // The time is sent unchanged; no unit conversion is done here.
        request.addParam("before_time", j);
        this.sdkClient.sendRequest(request, (response, requestId) -> onDismissedAll(callback, response, requestId));
    }

    public void reportAccessTime() {
        Request request = new Request("UPDATE_ME");
        request.setRequestId(UUID.randomUUID().toString());
        request.setAccessToken(this.sdkClient.getUserObjectId());
        // The current time in milliseconds since the epoch, taken when the request is built.
        request.addParam("notification_accessed_time", System.currentTimeMillis());
        Log.d(TAG, "updateActionAccessTime: req={}", request);
        this.sdkClient.sendRequest(request, (response, requestId) -> onAccessTimeUpdated(response, requestId));
    }

    private static void onDismissed(Callback callback, Response response, String requestId) {
        Log.d(TAG, "dismiss: response={}", response);
        if (callback != null) {
            if (response.isSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Same success and error mapping as onDismissed; only the log text differs.
     */
    private static void onDismissedAll(Callback callback, Response response, String requestId) {
        Log.d(TAG, "dismissAll: response={}", response);
        if (callback != null) {
            if (response.isSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }
}
