/*
 * Reports the SDK client's connection state to one callback at a time as a status number.
 * startListening replaces any earlier callback, adds the listener to the client and reports the
 * current state. stopListening detaches that listener.
 */
package app.util2;

import app.client.SdkClient;
import app.interactor.ResultCallback;
import core.AppContext;

/**
 * Tells one callback the client's connection status while it listens, as a number: 1 connected,
 * 2 disconnected, 3 connecting or reconnecting. The current status is told at once, then each
 * change.
 */
public class ConnectionStatusManager {

    private ResultCallback<Integer> callback;

    private final SdkClient.ProxyStateListener listener = (connectionState, error, errorType) -> report(connectionState);

    public void startListening(ResultCallback<Integer> callback) {
        // Stopping first removes any earlier registration, so the listener is added to the client
        // only once and the previous callback hears nothing more.
        stopListening();
        this.callback = callback;
        SdkClient client = AppContext.getSdkClient();
        client.addProxyListener(listener);
        report(client.getConnectionState());
    }

    public void registerConnectionStatusCallback(ResultCallback<Integer> callback) {
        startListening(callback);
    }

    public void stopListening() {
        if (callback != null) {
            callback = null;
            AppContext.getSdkClient().removeProxyListener(listener);
        }
    }

    public void unregister() {
        stopListening();
    }

    private void report(SdkClient.ConnectionState state) {
        ResultCallback<Integer> target = callback;
        // After stopListening the field is null, so a late proxy event reports nothing.
        if (target == null) {
            return;
        }
        if (state == SdkClient.ConnectionState.CONNECTED) {
            target.onSuccess(1);
        } else if (state == SdkClient.ConnectionState.CONNECTING || state == SdkClient.ConnectionState.RECONNECTING) {
            target.onSuccess(3);
        } else {
            target.onSuccess(2);
        }
    }
}
