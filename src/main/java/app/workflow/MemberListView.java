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

    void setLoading(boolean loading);

    boolean isEmpty();

    void showTip(View anchor, String text);

    int getCount();

    boolean isOwnerOnly();

    void setControls(boolean canInvite, boolean canEdit, boolean canDelete);

    boolean isSelectable();

    boolean isRefreshing();

    boolean isTeamMode();

    boolean isInviteAllowed();

    void showMembers(List<BoardUser> members);

    boolean isMultiSelect();

    void onMenuClicked(View anchor);

    boolean isDirty();

    boolean isFiltered();

    boolean isLoaded();

    boolean isVisibleToUser();

    void showMember(BoardUser member);

    int getMaxCount();

    Map<String, ParticipantInfo> getPresenceMap();

    void showProgress();

    boolean isReadOnly();

    void setMode(int mode);

    Board getBinderData();

    boolean canEdit();

    String getSelectedText();

    String getTitle();

    void setExpanded(boolean expanded);

    void refresh();

    boolean isSelected();

    List<BoardUser> getMembers();

    void selectMember(BoardUser member);

    boolean isEditable();

    void removeMember(BoardUser member);

    void hideProgress();

    void showError(String message);

    void setVisible(boolean visible);

    boolean canInvite();

    boolean isEnabled();

    void openMember(BoardUser member);

}
