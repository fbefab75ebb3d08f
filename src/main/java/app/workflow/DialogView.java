/*
 * Screen contract that a presenter drives to show a binder's members, bots and counts, its pin,
 * archive, sort and filter controls, and its delete, leave and duplicate buttons. It also lets the
 * presenter ask for confirmations, copy a link or close the screen.
 */
package app.workflow;

import app.mvp.BaseView;

import android.content.DialogInterface;
import android.view.View;

import java.util.List;

import app.model2.Board;
import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;

public interface DialogView extends BaseView {
    void setFlags(boolean canPin, boolean pinned);
    void setCount(int size);
    void updateNoteButton(Board binderInfo);
    void showArchiveButton(boolean archived);
    void updateFilterRow();
    /**
     * Receives the members and the shared members, each list paired with its own count.
     */
    void updateMemberView(List<BoardUser> members, int memberCount, List<BoardUser> sharedMembers, int sharedCount);
    void showList(List<BoardUser> list);
    void updateSortMenu();
    void showUserBinder(UserBinder userBinder, boolean isUser);
    void showPhoneError(int errorCode, String message);
    void updateDuplicateButton();
    void updateDeleteAndLeaveButtons();
    void attachView(View parentView);

    void updateAbstractView();

    void setCheckable(boolean checked);

    void onUserRelationPending(boolean pending);

    void updateBotsView(List<BoardUser> users, int count);

    void showNotFound();

    void showArchiveToggled();

    /**
     * Shows a confirmation using the given string resource; the listener receives the dialog's
     * button clicks.
     */
    void showConfirmDialog(int stringId, DialogInterface.OnClickListener onclickListener);

    void setMemberCount(int count);

    void showName(String binderTitle);

    void notifyMembersChanged(List<? extends User> userList);

    void closeView();

    void copyLink(String link);
}
