/*
 * Sends a caller-supplied statistics string to the server in an UPDATE_APP_STATISTICS request and
 * reports the outcome through an optional callback.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.UUID;

import core.AppContext;
import app.client.SdkClient;
import app.protocol.Request;
import app.protocol.Response;

/**
 * This class is to do app statistics operation.
 */
public class AppStatisticsInteractorImpl implements AppStatisticsInteractor {

    private final SdkClient sdk = AppContext.getSdk();

    @Override
    public void updateAppStatistics2(String appStats, final Callback<Boolean> callback) {
        Log.d("AppInteractorImpl", "updateAppStatistics()");

        // A missing SDK throws to the caller synchronously instead of reaching the callback.
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        Request req = new Request("UPDATE_APP_STATISTICS");
        req.setRequestId(UUID.randomUUID().toString());
        // appStats is sent exactly as given, without any parsing or validation.
        req.addArg("app_stats", appStats);
        Log.v("AppInteractorImpl", "updateAppStatistics(), req={}", req);

        sdk.sendRequest(req, new SdkClient.ErrorCallback() {

            @Override
            public void onResponse(Response resp, String errMsg) {
                Log.d("AppInteractorImpl", "updateAppStatistics, response={}", resp.toString());
                // Success always reports true, and failure goes to onError with the server's code
                // and message, so the callback is never given false.
                if (resp.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(true);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }
}
