/*
 * Second step of resolveLink: once the group for the link host arrives, it looks up the invite's
 * group member by host and token and passes the group to InviteResultCallback. If the group fetch
 * fails, it hides progress and reports a link error.
 */
package app.call.util;

import app.model2.Group2;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.ResultCallback;

class MemberLookupCallback implements ResultCallback<Group2> {
    final GroupJoinLinkHandler handler;
    final String host;
    final String token;

    MemberLookupCallback(GroupJoinLinkHandler handler, String host, String token) {
        this.handler = handler;
        this.host = host;
        this.token = token;
    }

    @Override
    public void onResult(Group2 group) {
        new BizGroupInteractorImpl().retrieveGroupMember2(this.host, this.token, new InviteResultCallback(this, group));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        this.handler.listener.hideProgress();
        this.handler.listener.onLinkError();
    }
}
