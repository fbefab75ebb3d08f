package app.sdk;

import android.view.View;

/**
 * A callback the host app sets on a chat controller (ChatController/BaseController): called with
 * the view the user acted on (null when there is none) and the value (a to-do, a contact, a
 * transaction action...).
 */
public interface Callback<T> {
    void onCallback(View anchor, T value);

    /** The search screen records what the user opened under this name. */
    default void record(View anchor, T value) {
        onCallback(anchor, value);
    }
}
