/*
 * Loads a meeting by its session code and, separately, joins one and opens the live meeting
 * screen. The view is optional throughout: attachView stores it, onViewDestroy clears it, and
 * every callback checks it first. A result that arrives after the screen is gone is dropped, and
 * errors are still logged. joinSession hands the loaded meeting to the view. joinWithDetails goes
 * through MeetManager instead, and navigation happens there whether or not a view is attached.
 */
package meet.join;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.model2.UserBinder;
import core.AppContext;

/**
 * Joins a meeting by its session code for the join screen (InfoInputFragment): loads the meeting
 * (with its password, if one was typed), then joins it under the typed name and opens the live
 * meeting screen.
 */
class JoinPresenterImpl implements JoinPresenter {

    private static final String TAG = "JoinPresenterImpl";

    private JoinView view;

    @Override
    public void attachView(JoinView view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void joinSession(@NonNull String sessionCode, @Nullable String password) {
        // Only joinWithDetails calls hideProgress on its result paths; neither callback of
        // joinSession does.
        if (view != null) {
            view.showProgress();
        }
        InteractorFactory.getInstance().createTeamInteractor().queryMeet(sessionCode, null, password, true,
                new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder meeting) {
                        // The query can finish after onViewDestroy, and the loaded meeting is then
                        // discarded.
                        if (view != null) {
                            view.onMeetingLoaded(meeting);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "joinSession: errorCode={}, message={}", errorCode, message);
                        // Only the error code reaches the view; the message is only logged.
                        if (view != null) {
                            view.onMeetingError(errorCode);
                        }
                    }
                });
    }

    @Override
    public void joinWithDetails(String email, String userName, String password, String sessionCode) {
        if (view != null) {
            view.showProgress();
        }
        MeetManager.getInstance().joinMeet(sessionCode, userName, password, null, new MeetManager.JoinCallback() {
            @Override
            public void onJoinCompleted(String meetId) {
                // Navigation uses the application context, so the live meeting opens even if the
                // join screen was destroyed while joining.
                Navigator.navigateToLiveMeet(AppContext.getContext(), null);
                if (view != null) {
                    view.hideProgress();
                    // The join screen is closed after the live meeting screen is requested, so it
                    // does not stay under it.
                    view.closeScreen();
                }
            }

            @Override
            public void onJoinFailed(int errorCode, String message) {
                Log.e(TAG, "joinWithDetails: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showJoinError(errorCode, message);
                }
            }
        });
    }
}
