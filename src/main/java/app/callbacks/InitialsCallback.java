package app.callbacks;

import app.client.SdkClient;
import app.model2.BaseObject;
import app.protocol.Response;
import app.protocol.ResponseData;

/**
 * Answers a read (or upload) of one resource property: PENDING responses report the progress,
 * SUCCESS gives the local path of the file (data.properties.&lt;key&gt;), ERROR the code and message.
 */
public class InitialsCallback implements SdkClient.ErrorCallback {

    private final String key;
    private final BaseObject.Callback callback;

    public InitialsCallback(String key, BaseObject.Callback callback) {
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void onResponse(Response response, String requestId) {
        if (callback == null) {
            return;
        }
        ResponseData data = response.getData();
        if (response.isPending()) {
            callback.onProgress(key, data.getLong("bytes_done"), data.getLong("bytes_total"));
        } else if (response.isSuccess()) {
            ResponseData properties = data.getObject("properties");
            callback.onSuccess(key, properties == null ? "" : properties.getString(key));
        } else {
            callback.onError(key, response.getErrorCode(), response.getErrorMessage());
        }
    }
}
