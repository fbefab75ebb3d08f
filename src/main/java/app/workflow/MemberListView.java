package app.workflow;

import android.view.View;

import app.mvp.Presenter;

import app.model2.Board;
import app.model2.BoardUser;
import app.model2.UserBinder;
import app.util2.ParticipantInfo;

import java.util.List;
import java.util.Map;

/**
 * Presenter contract for a binder's member list, typed by DialogView and UserBinder. Most methods
 * are state queries; the rest load, show or change members, or toggle progress, tips and errors.
 */
public interface MemberListView extends Presenter<DialogView, UserBinder> {

    void setPinned(boolean pinned);

    boolean isEmpty();

    void showTooltip(View anchor, String email);

    int getMemberListSize();

    boolean isOwnerOnly();

    void setControls(boolean canInvite, boolean canEdit, boolean canDelete);

    boolean isSelectable();

    boolean isRefreshing();

    boolean isTeamMode();

    boolean isInviteAllowed();

    void showMembers(List<BoardUser> members);

    boolean isMultiSelect();

    void showAnchor(View anchor);

    boolean isDirty();

    boolean isFiltered();

    boolean isLoaded();

    boolean isConversation();

    void showMember(BoardUser member);

    int getNotificationLevel();

    Map<String, ParticipantInfo> getPresenceMap();

    void leaveConversation();

    boolean showEmail();

    void setNotificationLevel(int level);

    Board getBinderData();

    boolean canEdit();

    String getEmailAddress();

    String getTitle();

    void setRefreshing(boolean status);

    void fetchWebSocketUrl();

    boolean isSelected();

    List<BoardUser> getMembers();

    void selectMember(BoardUser member);

    boolean isAttached();

    void removeMember(BoardUser member);

    void deleteBinder();

    void renameConversation(String name);

    void setVisible(boolean visible);

    boolean canInvite();

    boolean showClientNotificationSettings();

    void deleteMember(BoardUser member);

}
