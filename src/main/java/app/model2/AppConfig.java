package app.model2;

import androidx.annotation.NonNull;

/** The configuration of the org's web app: its client id, id, name and whether it is the universal app. */
public class AppConfig {

    private final String webAppClientId;
    private final String webAppId;
    private final String webAppName;
    private final boolean universal;

    /** The app's config as the signed-in org (or the default) gives it. */
    public static AppConfig getConfig() {
        return app.workspace.MepCoreManager.getInstance().getGroupManager().getAppConfig();
    }

    public AppConfig(String webAppClientId, String webAppId, String webAppName, boolean universal) {
        this.webAppClientId = webAppClientId;
        this.webAppId = webAppId;
        this.webAppName = webAppName;
        this.universal = universal;
    }

    public boolean isUniversal() {
        return universal;
    }

    public String getWebAppClientId() {
        return webAppClientId;
    }

    public String getWebAppId() {
        return webAppId;
    }

    public String getWebAppName() {
        return webAppName;
    }

    /** The org runs the universal (M0) web app. */
    public boolean isM0App() {
        return universal;
    }

    @NonNull
    @Override
    public String toString() {
        return "AppConfig{clientId='" + webAppClientId + "', webAppId='" + webAppId + "', name='" + webAppName
                + "', universal=" + universal + "}";
    }
}
