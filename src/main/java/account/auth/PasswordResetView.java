/*
 * Callbacks through which the reset presenter reports success, server info, the password rule, and
 * code or token errors separately.
 */
package account.auth;

import app.model2.Group2;

import app.protocol.ResponseData;

import app.mvp.BaseView;

public interface PasswordResetView extends BaseView {

    void onPasswordReset();

    void showResetError(int errorCode, String message);

    void showServerInfo(Group2 group);

    void showPasswordRule(ResponseData rule);

    void showTokenError(int errorCode, String message);
}
