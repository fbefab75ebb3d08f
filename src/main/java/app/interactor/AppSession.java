package app.interactor;

import app.model2.ChatConfig;
import core.AppContext;

/**
 * The signed-in session as the code reads it: the current user (the profile object kept by
 * MyProfileInteractorImpl, whose object id is getUserObjectId()) and its org.
 */
public class AppSession {

    private static final AppSession INSTANCE = new AppSession();

    public static AppSession getInstance() {
        return INSTANCE;
    }

    public ChatConfig getCurrentUser() {
        return MyProfileInteractorImpl.getInstance().getOrganization();
    }

    public ChatConfig getOrganization() {
        return getCurrentUser();
    }

    public ChatConfig getUserProfile() {
        return getCurrentUser();
    }

    public ChatConfig getOrgConfig() {
        return getCurrentUser();
    }

    public String getOrgId() {
        return getCurrentUser().getOrgId();
    }

    public String getUserId() {
        return getCurrentUser().getUserId();
    }

    public String getId() {
        return getUserId();
    }

    /** The server this session talks to. */
    public AppContext.Config getServerInfo() {
        return AppContext.getConfig();
    }

    public String getUserObjectId() {
        return AppContext.getSdkClient().getUserObjectId();
    }
}
