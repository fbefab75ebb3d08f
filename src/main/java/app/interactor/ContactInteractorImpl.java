/*
 * Builds UPDATE_CALL_LOG requests that address the log by its object and item ids and carry the
 * new status, adding the video page URL and server for the details call, then sends them through
 * the app's SDK client. Both public methods share newRequest and send, and the callback fires once
 * the response is no longer pending.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.UUID;

import app.client.SdkClient;
import app.model2.CallLog;
import app.protocol.Request;
import app.protocol.Response;
import core.AppContext;

/**
 * Writes a call log item (in the log's own object) through UPDATE_CALL_LOG.
 */
public class ContactInteractorImpl implements ContactInteractor {
    private static final String TAG = "ContactInteractorImpl";

    /**
     * A fresh random request id on each call tells concurrent updates of the same log apart.
     */
    private Request newRequest(CallLog callLog, int status) {
        Request req = new Request("UPDATE_CALL_LOG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(callLog.getObjectId());
        req.setItemId(callLog.getId());
        req.addDataItem("status", status);
        return req;
    }

    private void send(Request req, ResultCallback<Void> callback) {
        Log.d(TAG, "send: req={}", req);
        SdkClient sdk = AppContext.getSdkClient();
        sdk.sendRequest(req, (response, requestId) -> {
            // Pending responses are interim, so the callback waits for the final one; with a null
            // callback the result is simply dropped.
            if (callback == null || response.getStatus() == Response.ResponseStatus.PENDING) {
                return;
            }
            if (response.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    @Override
    public void updateCallLogStatus(CallLog callLog, int status, ResultCallback<Void> callback) {
        send(newRequest(callLog, status), callback);
    }

    @Override
    public void updateCallLogDetails(CallLog callLog, int status, String videoPageUrl, String videoServer,
                                     ResultCallback<Void> callback) {
        Request req = newRequest(callLog, status);
        req.addDataItem("video_page_url", videoPageUrl);
        req.addDataItem("video_server", videoServer);
        send(req, callback);
    }
}
