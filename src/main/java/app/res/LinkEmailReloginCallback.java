/*
 * Resumes email linking after AccountManager has retried the login. It passes the owning
 * LinkEmailCallback's stored arguments to linkEmailInternal.
 */
package app.res;

import app.interactor.Callback;

/**
 * 用于重登录后重试绑定邮箱的子回调
 */
final class LinkEmailReloginCallback implements Callback<Void> {
    final LinkEmailCallback owner;

    LinkEmailReloginCallback(LinkEmailCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onCompleted(Void unused) {
        LinkEmailCallback outer = owner;
        MepClientInternal.linkEmailInternal(outer.userId, outer.sessionKey, outer.orgId, outer.email, outer.verified, outer.locale, outer.timezone, outer.callback);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // A failed re-login is not reported. Linking is still attempted with the same arguments.
        LinkEmailCallback outer = owner;
        MepClientInternal.linkEmailInternal(outer.userId, outer.sessionKey, outer.orgId, outer.email, outer.verified, outer.locale, outer.timezone, outer.callback);
    }
}
