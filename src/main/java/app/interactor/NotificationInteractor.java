package app.interactor;

import app.model2.SsoOption;

/**
 * Account operations of the signed-out and signing-in app: log in, sign up, link an account,
 * passwords and verification codes, SSO options.
 */
public interface NotificationInteractor extends OrgMemberApi {

    default void querySsoOption(String domain, ResultCallback<SsoOption> callback) {
        fetchSsoOption(domain, callback);
    }

    void linkWithAccessToken(String accessToken, ResultCallback<Void> callback);
}
