/*
 * Reads the web app id from an SDK property and asks the server, through a READ_APP_CONFIG
 * request, for the app config of a given web app id. getWebAppId2 resolves the id synchronously
 * and keeps it in the per-instance cache. isM0App2 is a thin adapter over fetchAppConfig2 that
 * turns the fetched AppConfig into a Boolean. Both asynchronous methods accept a null callback,
 * and fetchAppConfig2 needs a non-null SDK.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import core.AppContext;
import app.client.SdkClient;
import app.model2.AppConfig;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

/**
 * This class is to retrieve app config of M0 special features.
 */
public class AppConfigInteractorImpl implements AppConfigInteractor {

    private SdkClient sdk = AppContext.getSdk();
    /**
     * Per-instance memo that only ever holds the "webapp_id" key. Lookups use containsKey, so a
     * null id is cached too and is not fetched again while this instance lives.
     */
    private Map<String, Object> cache = new HashMap<>();

    /**
     * This returns the profile's getOrgId value, which becomes the first key of the
     * session-token lookup. It is null when there is no profile interactor.
     */
    private String getOrgId() {
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        if (myProfileInteractor != null) {
            return myProfileInteractor.getOrgId();
        }
        return null;
    }

    @Override
    public String getWebAppId2() {
        String appId = null;
        // The cache is checked first. With a null SDK the method returns null and stores nothing.
        if (cache.containsKey("webapp_id")) {
            appId = (String) cache.get("webapp_id");
        } else if (sdk != null) {
            appId = sdk.getProperty(getOrgId(), "", "webapp_id");
            cache.put("webapp_id", appId);
        }

        Log.d("AppConfigInteractorImpl", "getWebAppId(), return {}", appId);
        return appId;
    }

    @Override
    public void isM0App2(String webAppId, final Callback<Boolean> callback) {
        Log.d("AppConfigInteractorImpl", "isM0App(), webAppId={}", webAppId);
        // Delegates the request; errors pass through unchanged with their code and message.
        fetchAppConfig2(webAppId, new Callback<AppConfig>() {
            @Override
            public void onCompleted(AppConfig resposne) {
                // resposne is not null here, because fetchAppConfig2 only calls onCompleted with
                // an AppConfig it has just built.
                Log.d("AppConfigInteractorImpl", "isM0App() onCompleted, resposne={}", resposne.toString());
                if (callback != null) {
                    callback.onCompleted(resposne.isM0App());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w("AppConfigInteractorImpl", "isM0App() onError, errorCode={}, message={}", errorCode, message);

                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void fetchAppConfig2(String webAppId, final Callback<AppConfig> callback) {
        Log.d("AppConfigInteractorImpl", "fetchAppConfig(), webAppId={}", webAppId);

        // Fails at once, before any request is built, by throwing to the caller instead of
        // reporting through the callback.
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Request req = new Request("READ_APP_CONFIG");
        req.setRequestId(UUID.randomUUID().toString());
        req.addArg("webapp_id", webAppId);
        sdk.sendRequest(req, new SdkClient.ErrorCallback() {

            @Override
            public void onResponse(Response resp, String errMsg) {
                Log.d("AppConfigInteractorImpl", "fetchAppConfig, response={}", resp.toString());
                if (resp.isSuccess()) {

                    ResponseData data = resp.getData();

                    String webAppClientId = data.getString("webapp_client_id");
                    // This local shadows the webAppId parameter, so the AppConfig holds the id the
                    // server returned, not the one that was requested.
                    String webAppId = data.getString("webapp_id");
                    String webAppName = data.getString("webapp_name");
                    boolean isUniversalWebApp = data.getBoolean("is_universal");

                    AppConfig appConfig = new AppConfig(webAppClientId, webAppId, webAppName, isUniversalWebApp);
                    if (callback != null) {
                        callback.onCompleted(appConfig);
                    }
                } else {
                    // A non-success response forwards the server's error code and message. Neither
                    // outcome is written to the cache.
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

}
