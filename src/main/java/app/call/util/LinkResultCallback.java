/*
 * Carries out the join after acceptInvite has looked up the invite's group member, and reports
 * outcomes through an optional GroupJoinCallback. A null member is an error, and the caller's own
 * member reports already-a-member. If the organization is not internal, a binder is found in the
 * group store or fetched by token. An existing relation conversation is then reused, or the
 * relation is confirmed through TokenCallback. If the organization is internal, an existing
 * relation conversation with the member is reused, or one is started with the member and the
 * organization through RelationCallback. When a callback is present, onLoadingDone comes before
 * onSuccess or onError.
 */
package app.call.util;

import java.util.Arrays;
import java.util.Map;

import com.belrazo.util.Log;

import app.workspace.MepCoreManager;
import app.callbacks.SessionContext;
import app.model2.BinderInfo;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.ChatConfig;
import app.interactor.ItemInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.interactor.UserRelationInteractorImpl;
import invite.InviteRequest;

class LinkResultCallback implements ResultCallback<GroupMember> {
    /**
     * May be null; every use is null-checked, and it is passed on to TokenCallback and
     * RelationCallback.
     */
    final GroupJoinLinkHandler.GroupJoinCallback callback;
    /**
     * Invite token from acceptInvite, reused to fetch the binder entry when the group store has
     * none.
     */
    final String token;

    LinkResultCallback(GroupJoinLinkHandler.GroupJoinCallback callback, String token) {
        this.callback = callback;
        this.token = token;
    }

    private void resolveConversation(GroupMember groupMember) {
        // A BinderInfo cached under the member id skips the token fetch.
        BinderInfo binderInfo = MepCoreManager.getInstance().getGroupStore().getBinderInfo(groupMember.getId());
        if (binderInfo != null) {
            checkRelationThenJoin(binderInfo);
            return;
        }
        ItemInteractor itemInteractor = new UserRelationInteractorImpl();
        // The interactor gets the current session before fetchItemEntry, and joinConversation
        // keeps the same order before confirmRelation.
        itemInteractor.sendRequest(SessionContext.getCurrent(), null);
        itemInteractor.fetchItemEntry(this.token, new ResultCallback<Map.Entry<BinderInfo, String>>() {
            @Override
            public void onResult(Map.Entry<BinderInfo, String> entry) {
                // Only the BinderInfo key of the entry is used; its String value is ignored.
                LinkResultCallback.this.checkRelationThenJoin(entry.getKey());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (LinkResultCallback.this.callback != null) {
                    LinkResultCallback.this.callback.onLoadingDone();
                    // Code 3000 maps to 200 and any other code to 100, the same mapping used by
                    // onError, RelationCallback and TokenCallback.
                    LinkResultCallback.this.callback.onError(errorCode == 3000 ? 200 : 100);
                }
            }
        });
    }

    private void checkRelationThenJoin(BinderInfo integrationBinderInfo) {
        // Deferred so that both a no-relation result and a failed query fall through to the same
        // join.
        Runnable joinTask = () -> joinConversation(integrationBinderInfo, this.callback);
        MepCoreManager.getInstance().getConversationManager().queryRelationConversation(integrationBinderInfo.getId(), 7, new ResultCallback<UserBinder>() {
            @Override
            public void onResult(UserBinder userBinder) {
                if (userBinder != null) {
                    if (LinkResultCallback.this.callback != null) {
                        LinkResultCallback.this.callback.onLoadingDone();
                        // An existing relation conversation ends the flow with its board id, with
                        // no new confirmation.
                        LinkResultCallback.this.callback.onSuccess(userBinder.getBoardId());
                    }
                } else {
                    joinTask.run();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(GroupJoinLinkHandler.TAG, "queryMyRelationConversations: errorCode={}, message={}", errorCode, errorMessage);
                joinTask.run();
            }
        });
    }

    private void joinConversation(BinderInfo binderInfo, GroupJoinLinkHandler.GroupJoinCallback groupJoinCallback) {
        ItemInteractor itemInteractor = new UserRelationInteractorImpl();
        itemInteractor.sendRequest(SessionContext.getCurrent(), null);
        // TokenCallback reports the String it receives as the success id.
        itemInteractor.confirmRelation(binderInfo, AppHelper.getInvitationMessage(), false, new TokenCallback(this, groupJoinCallback));
    }

    private void requestRelation(GroupMember groupMember, User organization, GroupJoinLinkHandler.GroupJoinCallback groupJoinCallback) {
        InviteRequest inviteRequest = new InviteRequest();
        // The new conversation's users are the member and the organization user.
        inviteRequest.setUserIds(Arrays.asList(new String[]{groupMember.getId(), organization.getId()}));
        new UserBinderInteractorImpl().startConversation2(inviteRequest, false, new RelationCallback(this, groupJoinCallback));
    }

    private void queryRelation(GroupMember groupMember, User organization) {
        Runnable requestTask = () -> requestRelation(groupMember, organization, this.callback);
        MepCoreManager.getInstance().getConversationManager().queryRelationConversation(groupMember.getId(), 1, new ResultCallback<UserBinder>() {
            @Override
            public void onResult(UserBinder userBinder) {
                // With no callback, neither the success report nor the fallback request runs.
                if (callback != null) {
                    if (userBinder != null) {
                        callback.onLoadingDone();
                        callback.onSuccess(userBinder.getBoardId());
                        return;
                    }
                    requestTask.run();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A failed query is treated like no relation, so the request is still made.
                requestTask.run();
            }
        });
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        GroupJoinLinkHandler.GroupJoinCallback groupJoinCallback = this.callback;
        if (groupJoinCallback != null) {
            groupJoinCallback.onLoadingDone();
            this.callback.onError(errorCode == 3000 ? 200 : 100);
        }
    }

    @Override
    public void onResult(GroupMember groupMember) {
        ChatConfig currentUser = MyProfileInteractorImpl.getInstance().getOrganization();
        if (groupMember == null) {
            GroupJoinLinkHandler.GroupJoinCallback groupJoinCallback = this.callback;
            if (groupJoinCallback != null) {
                groupJoinCallback.onLoadingDone();
                // A missing member reports code 100 directly, without the 3000 mapping.
                this.callback.onError(100);
            }
        } else if (groupMember.isMyself()) {
            GroupJoinLinkHandler.GroupJoinCallback groupJoinCallback = this.callback;
            if (groupJoinCallback != null) {
                groupJoinCallback.onLoadingDone();
                this.callback.onAlreadyMember();
            }
        } else if (!MyProfileInteractorImpl.getInstance().getOrganization().isInternal()) {
            resolveConversation(groupMember);
        } else {
            queryRelation(groupMember, currentUser);
        }
    }
}
