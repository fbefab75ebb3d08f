package app.workflow;

import app.mvp.BaseView;

import java.util.List;

import app.model2.Board;
import app.model2.BoardUser;

import app.interactor.PresenceInteractor;

/**
 * Callbacks from ChatPresenter. The presenter skips nearly all of them while no view is attached
 * rather than queuing them.
 */
public interface ChatView extends BaseView {
    void updatePresence(PresenceInteractor.PresenceData presenceData);

    void onSelectFileUpdated();

    void onMeetRescheduled();

    void onMeetEnded();

    void refreshMembers();

    /**
     * meetWith is the single peer the direct call was started with.
     */
    void onCallStarted(BoardUser meetWith);

    void onBinderDeleted();

    void showMembers(List<BoardUser> members);

    void refreshRsvp();

    void onBoardOpened();

    void onSelectDirUpdated();

    void onMeetStarted(String meetSession);

    void showProgress();

    void onUploadDirUpdated();

    void onBinderLoaded();

    void onAcdRequestClosed();

    /**
     * board is the presenter's current binderObject.
     */
    void showCallMembers(List<BoardUser> members, Board board);

    void setPresenceEnabled(boolean enable);

    void showLoading();

    void onBinderUpdated();

    void onBinderClosed();

    void showError();

    void onMeetJoined();
}
