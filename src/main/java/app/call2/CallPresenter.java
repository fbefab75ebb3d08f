package app.call2;

import app.model2.User;
import app.model2.UserBinder;

/**
 * The presenter of a ring screen (CallView): binds the ringing meet, answers or declines the ring.
 * A presenter overrides one of bindMeet / initialize; a call to either reaches it.
 */
public interface CallPresenter {

    default void bindMeet(UserBinder meet) {
        initialize(meet);
    }

    default void initialize(UserBinder meet) {
        bindMeet(meet);
    }

    void attachView(CallView view);

    void detachView();

    void release();

    boolean isConnected();

    /**
     * Dismisses the ring (the user declined it).
     */
    void dismiss(boolean closeImmediately);

    void accept(String text, boolean openDirectly);

    boolean showsUserInfo(User user);

    boolean showsCompanyName(User user);
}
