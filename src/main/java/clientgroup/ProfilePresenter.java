package clientgroup;

import app.model2.ChatConfig;

/**
 * The presenter of a profile screen (my profile tab, my client profile, internal profile details,
 * someone's profile). Screens call initialize, attachView, detachView, release/destroy, logout and
 * loadData; a presenter implements the name it was written with (init, onViewDestroy, detach,
 * onLogoutClicked, onResume), which the screen's name reaches.
 *
 * @param <V> the view the presenter feeds
 */
public interface ProfilePresenter<V> {

    void attachView(V view);

    default void initialize(Void unused) {
        init(unused);
    }

    default void init(Void unused) {
    }

    /** The view goes: the presenter drops it (its listeners stay until release). */
    default void detachView() {
        onViewDestroy();
    }

    default void onViewDestroy() {
    }

    /** The screen goes: the presenter removes its listeners. */
    default void release() {
        detach();
    }

    default void detach() {
    }

    default void destroy() {
        release();
    }

    default void cleanup() {
        release();
    }

    /** The screen is shown again: the presenter reloads what it shows. */
    default void loadData() {
        onResume();
    }

    default void onResume() {
    }

    default void onLogoutClicked() {
    }

    default void refreshPresence() {
    }

    /** The signed-in user the screen shows, for presenters of one's own profile; else null. */
    default ChatConfig getCurrentUser() {
        return null;
    }
}
