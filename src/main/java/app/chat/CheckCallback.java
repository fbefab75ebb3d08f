package app.chat;

/**
 * Answer of a content check: whether the content may be sent. onChecked is the same answer.
 */
public interface CheckCallback {
    void onResult(boolean allowed);

    default void onChecked(boolean allowed) {
        onResult(allowed);
    }
}
