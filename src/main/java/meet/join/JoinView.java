package meet.join;

import androidx.annotation.NonNull;

import app.model2.UserBinder;
import app.mvp.BaseView;

interface JoinView extends BaseView {

    /**
     * Closes the current screen.
     */
    void closeScreen();


    void showPasswordError();


    /**
     * Receives the loaded meeting; the view may join it at once or only keep it.
     */
    void onMeetingLoaded(
            @NonNull UserBinder meeting);


    void onMeetingError(int errorCode);


    void showJoinError(int errorCode, String message);

    /**
     * Displays a message indicating meeting is unavailable.
     */
    void showMeetingUnavailable();


    void showErrorMessage();
}
