/*
 * Callbacks reporting a sent verification code, with its contact and channel, or an error code.
 */
package account.auth;

import app.mvp.BaseView;

public interface VerificationView extends BaseView {

    void onVerificationCodeFetched(String contact, boolean isPhone);

    void onVerificationError(int errorCode);
}
