package app.actionitems;

import app.model2.BoardUser;
import app.model2.UserBinder;

/**
 * Callbacks for chat and action-item taps, plus refresh and cancel.
 * The call helpers (MeetActionUtils) call the first four; the screens implement them under the
 * names of what they do: the call started with the peer (audio call), the call handed to another
 * meet service (vendor call), a failure message, and the pending list cleared.
 */
public interface ChatActionListener {
    default void onAction(BoardUser actionItem) {
        navigateToAudioCall(actionItem);
    }

    default void onChatAction(UserBinder chat, BoardUser task) {
        navigateToVendorCall(chat, task);
    }

    default void onRefresh() {
        showMessage();
    }

    default void onCancel() {
        onListCleared();
    }

    void navigateToAudioCall(BoardUser peerUser);

    void navigateToVendorCall(UserBinder binder, BoardUser peerUser);

    void showMessage();

    /** The pending action was dropped; screens with nothing to clear leave it. */
    default void onListCleared() {
    }

    /** The call needs the audio settings (e.g. a permission) changed first. */
    default void openAudioSettings() {
    }
}
