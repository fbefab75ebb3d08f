/*
 * Defines the client surface used in this process and returns one shared instance, a
 * LocalSdkClient. It covers setup and server address, connection and sync control, property reads
 * by object, item and key, requests, tasks and subscriptions, sign-in and sign-up, and push-token
 * registration. Results come back through the nested callback interfaces. State changes reach
 * listeners that callers add and, for sync and proxy, remove. The nested enums give the sync,
 * connection, error, proxy and network states those listeners and getters use.
 */
package app.client;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;

import org.json.JSONObject;

import java.util.ArrayList;

import meet.service.AccessChecker;
import meet.service.UsageSource;

import app.protocol.Request;
import app.protocol.Response;
import response.ServerResponse;

/**
 * Interface for binder sdk client methods
 */

public interface SdkClient {

    /** The client of this process: the server's client core. */
    static SdkClient getInstance() {
        // The instance is created when Holder is first initialized, which the JVM does once, on
        // first use, and thread-safely.
        return Holder.INSTANCE;
    }

    /**
     * Types nested in an interface are implicitly public and static; the private constructor keeps
     * Holder from being instantiated.
     */
    final class Holder {
        static final SdkClient INSTANCE = new LocalSdkClient();

        private Holder() {
        }
    }

    void initialize(Context context, BinderSdkConfig config);

    void addBundleListener(BundleListener bundleListener);

    void addMessageListener(MessageListener messageListener);

    void setServerUrl(String serverUrl);

    void addSessionListener(SessionListener sessionListener);

    void setNetworkAccess(String id, boolean disabled);

    void addNetworkListener(NetworkListener networkListener);

    boolean isSessionValid(String boardId);

    String getUserObjectId();

    boolean getBooleanProperty(String objectId, String itemId, String key);

    String getProperty(String objectId, String itemId, String key);

    int getIntProperty(String objectId, String itemId, String key);

    long getLongProperty(String objectId, String itemId, String key);

    ArrayList<String> getListProperty(String objectId, String itemId, String key);

    void disconnect();

    void reconnect();

    void clearSession();

    Response sendRequest(Request request, ErrorCallback callback);

    Response startTask(Request request, ErrorCallback callback);

    void subscribe(Request subscription);

    /** Signs in the account with that email (or, without one, that phone number) if the password is its own. */
    void login(String email, String phoneNumber, String password, String domain, ErrorCallback callback);

    /** Signs up: creates the account, then signs it in. */
    void register(String email, String phoneNumber, String firstName, String lastName, String password, ErrorCallback callback);

    /**
     * A subscription callback gets its first answer through onResponse and later changes through
     * onUpdate.
     */
    void registerSubscription(String requestId, ExtendedErrorCallback callback);

    void startSync();

    void addSyncListener(SyncListener listener);

    void removeSyncListener(SyncListener listener);

    void addErrorListener(AccessChecker listener);

    String getOrgId();

    SyncState getSyncState();

    ConnectionState getConnectionState();

    void setProxyConfig(BinderSdkProxyConfig proxyConfig);

    void addProxyListener(ProxyStateListener listener);

    void removeProxyListener(ProxyStateListener listener);

    boolean isConnected();

    void setDeviceId(String deviceId);

    void addSdkListener(UsageSource usageListener);

    void unsubscribe(String requestId);

    /** Registers this device's push token for the signed-in user. */
    void register(String pushToken, String voipToken, JSONObject info, String packageName, ServerCallback callback);

    /** Registers this device's push token for one of the accounts signed in on it. */
    void registerForAccount(String accountId, String pushToken, String voipToken, JSONObject info, String packageName, ServerCallback callback);

    /**
     * Default that forwards unchanged to sendRequest, so implementations only need sendRequest.
     */
    default Response send(Request request, ErrorCallback callback) {
        return sendRequest(request, callback);
    }

    interface ErrorCallback {

        void onResponse(Response response, String requestId);
    }

    /**
     * A subscription's callback: onResponse gets the first answer, onUpdate each change pushed later.
     */
    interface ExtendedErrorCallback extends ErrorCallback {

        void onUpdate(Response response, String requestId);
    }

    /**
     * The default onResponse forwards to onResultError, so an implementer writes only
     * onResultError and both entry points reach it.
     */
    interface CallResponse extends ErrorCallback {

        void onResultError(Response response, String requestId);

        @Override
        default void onResponse(Response response, String requestId) {
            onResultError(response, requestId);
        }
    }

    interface ServerCallback {

        void onResponse(ServerResponse response, String errorMessage);
    }

    interface MessageListener {
        void onMessageReceived(String senderId, String senderName);
    }

    interface SyncListener {
        void onUserStateChanged(SyncState state, int reason);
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
        void onConnectionStateChanged(ConnectionState connectionState, ProxyError error, ErrorType errorType);
    }

    /**
     * SyncListener.onUserStateChanged and getSyncState report these values.
     */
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
     * Each constant carries a fixed numeric code, stepped by ten, that is separate from its
     * ordinal.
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
     * The declared order does not follow the codes, since PROXY_PASSWD(13) comes before
     * PROXY_FAILED(9), so ordinal() and compareTo cannot stand in for the code.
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

    enum NetworkType {
        NONE(0),
        WIFI(1),
        WAN(2),
        MOBILE(3);

        private int code;

        NetworkType(int val) {
            this.code = val;
        }

        /**
         * Returns the fixed code, which here equals the ordinal: WIFI gives 1 and MOBILE gives 3.
         */
        public int getValue() {
            return this.code;
        }
    }
}
