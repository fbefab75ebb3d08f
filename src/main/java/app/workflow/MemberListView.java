/*
 * Declares the contract a member-list component exposes, extending Presenter parameterized with
 * DialogView and UserBinder. It combines queries about what the current user may do with the
 * conversation with actions on its members and settings. It also gives access to the loaded board
 * data, the member list and a presence map keyed by string.
 */
package app.workflow;

import android.view.View;

import app.mvp.Presenter;

import app.model2.Board;
import app.model2.BoardUser;
import app.model2.UserBinder;
import app.util2.ParticipantInfo;

import java.util.List;
import java.util.Map;

public interface MemberListView extends Presenter<DialogView, UserBinder> {

    void setPinned(boolean pinned);

    boolean canShowBots();

    void sendConnectionRequest(View anchor, String email);

    int getMemberListSize();

    boolean isOwnerOnly();

    /**
     * Sets the invite, edit and delete controls together in one call.
     */
    void setControls(boolean canInvite, boolean canEdit, boolean canDelete);

    boolean canShowMedia();

    boolean canShowRelationPending();

    boolean canShowAdmin();

    boolean isInviteAllowed();

    void showMembers(List<BoardUser> members);

    boolean canLeaveConversation();

    void sendInvitation(View anchor);

    boolean canDeleteConversation();

    boolean isAddMemberExtended();

    boolean isLoaded();

    boolean isConversation();

    /**
     * Separate member operations are declared for chat removal, plain removal, deletion and
     * selection.
     */
    void removeMemberFromChat(BoardUser member);

    int getNotificationLevel();

    Map<String, ParticipantInfo> getPresenceMap();

    void leaveConversation();

    boolean showEmail();

    void setNotificationLevel(int level);

    Board getBinderData();

    boolean isClientUser();

    String getEmailAddress();

    String getTitle();

    void setArchived(boolean archived);

    void fetchWebSocketUrl();

    boolean isChannelBound();

    List<BoardUser> getMembers();

    void selectMember(BoardUser member);

    boolean canDuplicate();

    void removeMember(BoardUser member);

    void deleteBinder();

    void renameConversation(String name);

    void setVisible(boolean visible);

    boolean canInvite();

    boolean showClientNotificationSettings();

    void deleteMember(BoardUser member);

}
