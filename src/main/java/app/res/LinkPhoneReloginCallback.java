/*
 * Resumes phone linking after AccountManager has retried the login of a LOGGED_OUT account. It
 * uses the owning LinkPhoneCallback's stored values.
 */
package app.res;

import app.interactor.Callback;

final class LinkPhoneReloginCallback implements Callback<Void> {
    final LinkPhoneCallback owner;

    LinkPhoneReloginCallback(LinkPhoneCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onCompleted(Void unused) {
        LinkPhoneCallback outer = owner;
        MepClientInternal.linkPhoneInternal(outer.userId, outer.sessionKey, outer.orgId, outer.phone, outer.verified, outer.locale, outer.timezone, outer.callback);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // The re-login error code and message are dropped, and linkPhoneInternal runs just as it
        // does on success.
        LinkPhoneCallback outer = owner;
        MepClientInternal.linkPhoneInternal(outer.userId, outer.sessionKey, outer.orgId, outer.phone, outer.verified, outer.locale, outer.timezone, outer.callback);
    }
}
