/*
 * Decides what the UI shows once the member lookup for a join link returns, using the group
 * fetched by MemberLookupCallback and the handler's listener. A found member who is not a client
 * gets a join confirmation carrying the token, and a client member is rejected as not supported. A
 * missing member or a failed lookup falls through to the sign-in or tokenless-confirmation rules.
 * Remove-invite links are the exception: they get the new-user screen or a not-supported message
 * instead.
 */
package app.call.util;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.res.AppRegistry;
import meet.MeetLinkBuilder;
import app.model2.Group2;
import app.model2.GroupMember;
import app.interactor.ResultCallback;

class InviteResultCallback implements ResultCallback<GroupMember> {
    final MemberLookupCallback outer;
    final Group2 group;

    InviteResultCallback(MemberLookupCallback outer, Group2 group) {
        this.outer = outer;
        this.group = group;
    }

    /**
     * Sign-in wins when multi-org mode already has an account for the link host. Otherwise, a
     * tokenless confirmation needs self-signup enabled, plus either multi-org mode or no required
     * login. Example: single-org mode, login required and self-signup on leads to sign-in.
     */
    private void proceedWithoutMember() {
        boolean clientSelfSignupDisabled = !this.group.isClientSelfSignupEnabled();
        if (MeetLinkBuilder.isMultiOrgMode() && AccountManager.getInstance().findAccountByDomain(this.outer.handler.uri.getHost()) != null) {
            this.outer.handler.listener.onSignInRequired();
        } else if ((MeetLinkBuilder.isMultiOrgMode() || !AppRegistry.isLoginRequired()) && !clientSelfSignupDisabled) {
            this.outer.handler.listener.showJoinConfirm(this.outer.host, null, null);
        } else {
            this.outer.handler.listener.onSignInRequired();
        }
    }

    @Override
    public void onResult(GroupMember groupMember) {
        this.outer.handler.listener.hideProgress();
        if (groupMember == null) {
            if (GroupJoinLinkHandler.isRemoveInvite(this.outer.handler.uri)) {
                this.outer.handler.listener.showNewUser(this.outer.host, this.group, this.outer.token);
            } else {
                proceedWithoutMember();
            }
        } else if (groupMember.isClient()) {
            Log.d(GroupJoinLinkHandler.TAG, "handleLink failed, client link/QR code is NOT supported!");
            this.outer.handler.listener.onLinkNotSupported();
        } else {
            this.outer.handler.listener.showJoinConfirm(this.outer.host, this.outer.token, groupMember);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.i(GroupJoinLinkHandler.TAG, "handleLink failed, retrieve group member error[code={}, msg={}]", errorCode, errorMessage);
        // Remove-invite links stop here instead of falling back to sign-in or confirmation.
        if (GroupJoinLinkHandler.isRemoveInvite(this.outer.handler.uri)) {
            this.outer.handler.listener.hideProgress();
            this.outer.handler.listener.onLinkNotSupported();
            return;
        }
        this.outer.handler.listener.hideProgress();
        proceedWithoutMember();
    }
}
