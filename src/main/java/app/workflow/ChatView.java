/*
 * Defines what a chat screen must offer its presenter. Most presenter-facing methods are defaults
 * that forward to fewer abstract hooks, often several to one: three file events reach
 * onFilesUpdated and three binder events reach onBinderChanged. An implementer overrides the hooks
 * plus the few abstract presenter methods.
 */
package app.workflow;

import app.mvp.BaseView;

import java.util.List;

import app.model2.Board;
import app.model2.BoardUser;

import app.interactor.PresenceInteractor;

public interface ChatView extends BaseView {
    // The presenter calls the names below; each reaches the view hook (further down) that does
    // that job, so a view implements the hooks only.
    default void updatePresence(PresenceInteractor.PresenceData presenceData) {
        onPresenceUpdated(presenceData);
    }

    default void onSelectFileUpdated() {
        onFilesUpdated();
    }

    default void onMeetRescheduled() {
        onMeetUpdated();
    }

    /**
     * Abstract methods among the presenter-facing ones have no hook, so each view implements them
     * directly.
     */
    void onMeetEnded();

    default void refreshMembers() {
        onMembersUpdated();
    }

    /**
     * The peer argument is dropped; the view navigates to the meet with a null session key, as
     * onMeetJoined does.
     */
    default void onCallStarted(BoardUser meetWith) {
        navigateToMeet(null);
    }

    default void onBinderDeleted() {
        onBinderChanged();
    }

    default void showMembers(List<BoardUser> members) {
        navigatorToScheduleMeet(members);
    }

    default void refreshRsvp() {
        updateUI();
    }

    default void onBoardOpened() {
        updateUI();
    }

    default void onSelectDirUpdated() {
        onFilesUpdated();
    }

    /**
     * Unlike onCallStarted, this passes the real meet session key on.
     */
    default void onMeetStarted(String meetSession) {
        navigateToMeet(meetSession);
    }

    void showProgress();

    default void onUploadDirUpdated() {
        onFilesUpdated();
    }

    void onBinderLoaded();

    default void onAcdRequestClosed() {
        onBinderChanged();
    }

    default void showCallMembers(List<BoardUser> members, Board board) {
        startMeetWith(members, board);
    }

    /**
     * Enabling presence just shows the indicator, and disabling it hides it.
     */
    default void setPresenceEnabled(boolean enable) {
        setIndicatorVisible(enable);
    }

    void showLoading();

    void onBinderUpdated();

    default void onBinderClosed() {
        onBinderChanged();
    }

    default void showError() {
        showCallFailedAlert();
    }

    default void onMeetJoined() {
        navigateToMeet(null);
    }

    // View hooks.
    void onMeetDeclined();

    void onMeetUpdated();

    void onMeetDeleted();

    void onMeetCanceled();

    void showCallFailedAlert();

    void navigateToMeet(String sessionKey);

    void showAudioCallProgress();

    void showStartMeetProgress();

    void onTodosUpdated();

    void onUnreadCountUpdated();

    void updateUI();

    void onPagesUpdated();

    void onFilesUpdated();

    void onBinderChanged();

    void navigatorToScheduleMeet(List<BoardUser> members);

    void openChatWith(BoardUser member);

    void setIndicatorVisible(boolean showOrHide);

    void startMeetWith(List<BoardUser> members, Board binderObject);

    void onPresenceUpdated(PresenceInteractor.PresenceData data);

    void onMembersUpdated();
}
