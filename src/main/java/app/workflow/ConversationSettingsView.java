package app.workflow;

import android.content.DialogInterface;

import java.util.List;

import app.model2.BoardUser;
import app.model2.User;
import app.mvp.BaseView;

/**
 * A conversation's member list screen, driven by MemberListPresenter.
 */
public interface ConversationSettingsView extends BaseView {

    /** The members' presence changed; null redraws the rows already shown. */
    void onMembersUpdated(List<? extends User> members);

    /** The sorted members to show, and how many the binder has in all. */
    void updateMembers(List<BoardUser> members, int total);

    /** A member change failed with that code; the listener retries it. */
    void showConfirmDialog(int errorCode, DialogInterface.OnClickListener retry);

    void showPermissionDenied();
}
