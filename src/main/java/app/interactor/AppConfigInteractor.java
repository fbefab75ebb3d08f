package app.interactor;

import app.model2.AppConfig;

/**
 * This interface is responsible for the app's configuration management.
 */
public interface AppConfigInteractor {

    /**
     * Get the WebApp ID.
     *
     * @return The WebApp ID.
     */
    String getWebAppId2();

    /**
     * Ask the server whether the WebApp is an M0 app.
     *
     * @param webAppId The WebApp ID.
     * @param callback The call back once complete.
     *                 If the WebApp is an M0 app, the result returns true, otherwise returns false.
     */
    void isM0App2(String webAppId, Callback<Boolean> callback);

    /**
     * Fetch 'webapp_id', 'webapp_client_id' and 'webapp_name', from server.
     *
     * @param webAppId The WebApp ID to fetch.
     * @param callback The call back once complete.
     */
    void fetchAppConfig2(String webAppId, Callback<AppConfig> callback);

}
