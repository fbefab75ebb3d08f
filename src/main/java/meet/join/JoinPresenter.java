package meet.join;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model2.Board;
import app.mvp.Presenter;

interface JoinPresenter extends Presenter<JoinView, Board> {

    /**
     * Join the meeting session with the provided meeting info.
     *
     * @param email       The user's email address.
     * @param userName    The user's name.
     * @param password    The meeting password.
     * @param sessionCode The meeting's session code.
     */
    void joinWithDetails(String email, String userName, String password, String sessionCode);

    /**
     * Password may be null; callers pass null when re-querying an already known meeting rather
     * than submitting typed details.
     */
    void joinSession(
            @NonNull String sessionCode, @Nullable String password);

}
