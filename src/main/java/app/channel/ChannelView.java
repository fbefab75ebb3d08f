/*
 * Callbacks that ChannelPresenter makes on its view: a ready conversation, a registration result
 * (null when not found or on error), errors, the invitation text, and ACL changes.
 */
package app.channel;

import app.mvp.BaseView;

import app.model2.GroupMember;
import app.model2.UserBinder;

public interface ChannelView extends BaseView {
    void onChannelReady(UserBinder userBinder);
    void onRegistrationChecked(GroupMember groupMember);
    void onError(int errorCode, String errorMessage);
    void showInvitationMessage(String msg);
    void onDataChanged();
}
