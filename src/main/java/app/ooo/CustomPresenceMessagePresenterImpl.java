/*
 * Adds or replaces one custom presence message and writes the whole list back to the presence
 * store. The constructor reads the stored list. When a non-default selection matches an entry, it
 * remembers that index so a later save replaces the entry in place; otherwise the save appends.
 * saveCustomMessage builds the new entry and skips the store call when the entry equals a default
 * presence or an existing one. Otherwise it sends an updated copy of the list. Both paths end in
 * the shared saveCallback, which hides progress and then closes or shows an error on whatever view
 * is attached at that moment.
 */
package app.ooo;

import app.workspace.MepCoreManager;
import app.workspace.PresenceManager;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.interactor.ResultCallback;

class CustomPresenceMessagePresenterImpl implements CustomPresenceMessagePresenter {
    private static final String TAG = "c";

    /**
     * A copy of the list returned by the store is changed and then sent back in full.
     */
    private final List<PresenceManager.CustomMessage> messages;
    /**
     * Shared by the store call and the duplicate shortcut. It checks view for null because the
     * result can arrive after detachView or destroy.
     */
    private final ResultCallback<Void> saveCallback = new ResultCallback<Void>() {
        @Override
        public void onCompleted(Void result) {
            if (view != null) {
                view.hideProgress();
                view.close();
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            Log.d(TAG, "update customized ooo messages failed, code={}, msg={}", errorCode, errorMsg);

            if (view != null) {
                view.hideProgress();
                view.showSaveError();
            }
        }
    };

    private CustomPresenceMessageView view;

    private PresenceManager messageStore;

    /**
     * -1 means no stored entry is being edited, so a save appends; otherwise it is the position to
     * overwrite.
     */
    private int selectedIndex = -1;

    CustomPresenceMessagePresenterImpl(Presence selection) {
        messageStore = MepCoreManager.getInstance().getPresenceManager();
        messages = messageStore.getCustomMessages();

        if (selection == null) {
            return;
        }

        if (selection.isDefault()) {
            return;
        }

        // Only the first matching entry is taken. If none matches, selectedIndex stays -1 and the
        // edit is saved as a new entry.
        int index = 0;
        for (PresenceManager.CustomMessage message : messages) {
            if (selection.matches(message)) {
                selectedIndex = index;
                break;
            }

            ++index;
        }
    }

    /**
     * Compares the entry field by field against each default presence, then against the stored
     * list through contains, which relies on the equals of CustomMessage.
     */
    private boolean isDuplicate(PresenceManager.CustomMessage message) {
        for (Presence presence : Presence.defaults()) {
            if (presence.status == message.status
                    && Objects.equals(presence.title, message.title)
                    && Objects.equals(presence.message, message.message)) {
                return true;
            }
        }

        return messages.contains(message);
    }

    @Override
    public void saveCustomMessage(int status, String title, String statusMessage) {
        PresenceManager.CustomMessage message = new PresenceManager.CustomMessage(status, title, statusMessage);
        // A duplicate is reported as success, so the screen closes without any store request.
        if (isDuplicate(message)) {
            Log.i(TAG, "Have the same presence message.");
            saveCallback.onCompleted(null);
            return;
        }
        // Editing a copy leaves messages untouched until the store answers. Example: selectedIndex
        // 2 in a four-item list removes the entry at 2 and inserts the new one there, so the size
        // stays four and the order is kept.
        List<PresenceManager.CustomMessage> updated = new ArrayList<>(messages);
        if (selectedIndex < 0) {
            updated.add(message);
        } else {
            updated.remove(selectedIndex);
            updated.add(selectedIndex, message);
        }
        Log.d(TAG, "update customized ooo messages...");
        messageStore.updateCustomMessages(updated, saveCallback);
    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void attachView(CustomPresenceMessageView o) {
        view = o;
    }
}
