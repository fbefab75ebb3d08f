package app.client;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;

import java.util.ArrayList;

import meet.service.AccessChecker;
import meet.service.UsageSource;

import app.protocol.Request;
import app.protocol.Response;

/**
 * Interface for binder sdk client methods
 */

public interface SdkClient {

    void initialize(Context context, BinderSdkConfig config);

    void addBundleListener(BundleListener bundleListener);

    void addMessageListener(MessageListener messageListener);

    void setServerUrl(String serverUrl);

    void addSessionListener(SessionListener sessionListener);

    void setNetworkAccess(String id, boolean disabled);

    void addNetworkListener(NetworkListener networkListener);

    boolean isSessionValid(String domain);

    String getAccessToken();

    boolean hasCredential(String domain, String username, String password);

    String getSessionToken(String domain, String username, String password);

    int getStatusCode(String domain, String username, String password);

    long getSessionExpiry(String domain, String username, String password);

    ArrayList<String> listBinders(String userId, String password, String binderId);

    void disconnect();

    void reconnect();

    void clearSession();

    Response sendRequest(Request request, ErrorCallback callback);

    Response startTask(Request request, ErrorCallback callback);

    void cancelRequest(Request request);

    void login(String userId, String userName, String userEmail, String domain, ErrorCallback callback);

    void register(String userId, String userName, String userEmail, String domain, String password, ErrorCallback callback);

    void fetchAccessToken(String token, ExtendedErrorCallback callback);

    void startSync();

    void addSyncListener(SyncListener listener);

    void removeSyncListener(SyncListener listener);

    void addErrorListener(AccessChecker listener);

    String getUserId();

    SyncState getSyncState();

    ConnectionState getConnectionState();

    void setProxyConfig(BinderSdkProxyConfig proxyConfig);

    void addProxyListener(ProxyStateListener listener);

    void removeProxyListener(ProxyStateListener listener);

    boolean isConnected();

    void setDeviceId(String deviceId);

    void addSdkListener(UsageSource usageListener);

    void setLocale(String locale);

    interface ErrorCallback {

        void onError(Response response, String errorMessage);
    }

    /**
     * Implementers must provide onError as well, since this extends ErrorCallback.
     */
    interface ExtendedErrorCallback extends ErrorCallback {

        void onExtendedError(Response response, String dataReason);
    }

    interface MessageListener {
        void onMessageReceived(String senderId, String senderName);
    }

    interface SyncListener {
        void onSyncStateChanged(SyncState state, int currentStep);
    }

    interface SessionListener {
        void onSessionUpdated(String sessionKey);
    }

    interface BundleListener {
        void onBundleReceived(Bundle data);
    }

    interface NetworkListener {

        void onNetworkInfo(Bundle info);

        void onNetworkError(int currentProxy, String hostname);
    }

    interface ProxyStateListener {
        void onProxyStateChanged(ConnectionState connectionState, ProxyError error, ErrorType errorType);
    }

    enum SyncState {
        NONE,
        OFFLINE,
        ONLINE,
        WEAK_FROM_DISK,
        SYNC_WITH_SERVER
    }

    enum ConnectionState {
        NONE,
        CONNECTING,
        DISCONNECTED,
        CONNECTED,
        RECONNECTING
    }

    /**
     * code has no getter, so these numbers cannot be read outside the enum.
     */
    enum ErrorType {
        NONE(0),
        ERROR_TYPE_APPLICATION(10),
        ERROR_TYPE_NETWORK(20),
        ERROR_TYPE_PROXY(30),
        ERROR_TYPE_SYSTEM(40),
        ERROR_TYPE_PROTOBUF(50);

        private int code;

        ErrorType(int val) {
            code = val;
        }
    }

    /**
     * The codes are not in declaration order, so ordinal() differs from code. Compare the
     * constants themselves instead.
     */
    enum ProxyError {
        NONE(0),
        PROXY_PASSWD(13),
        PROXY_FAILED(9),
        PROXY_DENIED(4),
        OTHER(100);

        private int code;

        ProxyError(int val) {
            code = val;
        }
    }

    /**
     * getValue returns the code, which is 0 for NONE.
     */
    enum NetworkType {
        NONE(0),
        WIFI(1),
        WAN(2),
        MOBILE(3);

        private int code;

        NetworkType(int val) {
            this.code = val;
        }

        public int getValue() {
            return this.code;
        }
    }
}
