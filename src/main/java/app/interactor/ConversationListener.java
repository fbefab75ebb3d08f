package app.interactor;

public interface ConversationListener {

    void onLoaded();

    void onRefresh();

    void onClose();

    void onEvent(String url, ConversationCallback callback);

    /**
     * Result callbacks for one onEvent url; onUserDeclined is deprecated.
     */
    // The names callers use beside the declared ones.

    default void subscribe(String url, ConversationCallback callback) {
        onEvent(url, callback);
    }

    default void start() {
        onRefresh();
    }

    default void stop() {
        onClose();
    }

    interface ConversationCallback {
        void onUserJoined();

        @Deprecated
        void onUserDeclined();

        void onMeetEnded();

        void onUserNotJoin(int rsvpStatus, long rsvpUpdatedTime);

        void onError(int errorCode);
    }
}
