package util;

import app.interactor.MyProfileInteractorImpl;
import app.model2.ChatConfig;

/**
 * Settings of the signed-in user's organization that decide what a binder may hold.
 */
public class BinderRepositoryUtil {

    /** The organization enables integrations (integration actions may be added). */
    public static boolean isIntegrationEnabled() {
        ChatConfig org = MyProfileInteractorImpl.getInstance().getOrganization();
        return org != null && org.isIntegrationEnabled();
    }
}
