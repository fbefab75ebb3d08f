/*
 * Passes presence reads and status changes to the PresenceManager from MepCoreManager, which is
 * looked up again on every call. After each successful list read, every registered
 * PresenceListener is told before the caller's callback. Listeners live only in this object's
 * list, and clear empties it.
 */
package app.interactor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model2.User;
import app.workspace.MepCoreManager;
import app.workspace.PresenceManager;

/**
 * The presence interactor: reads presences through the user store (PresenceManager: each user's
 * presence_status, ooo_* fields) and sets the signed-in user's own status (UPDATE_ME presence_status).
 */
public class PresenceInteractorImpl implements PresenceInteractor {

    /**
     * addListener keeps this list free of nulls and duplicates; removing a listener that is not
     * here does nothing.
     */
    private final List<PresenceListener> listeners = new ArrayList<>();

    private static PresenceManager store() {
        return MepCoreManager.getInstance().getPresenceManager();
    }

    @Override
    public void clear() {
        listeners.clear();
    }

    @Override
    public void fetchAllPresences(ResultCallback<List<PresenceData>> callback) {
        store().fetchAllPresences(notifying(callback));
    }

    @Override
    public void fetchPresences(Collection<String> userIds, ResultCallback<List<PresenceData>> callback) {
        // Each id becomes a User with a null second argument, so queryList knows whom to read; ids
        // a and b give two Users.
        List<User> users = new ArrayList<>();
        for (String id : userIds) {
            users.add(new User(id, null));
        }
        store().queryList(users, notifying(callback));
    }

    /** Sets the signed-in user's status (100 available, 200 busy...) with its message, until expireAt. */
    @Override
    public void updatePresence(int status, String message, String expireAt, String timezone, ResultCallback<Void> callback) {
        store().updatePresence(status, message, expireAt, timezone, callback);
    }

    @Override
    public void addListener(PresenceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(PresenceListener listener) {
        listeners.remove(listener);
    }

    /** Out of office from start to end (or weekly in the range) with the message (status is implied: 400). */
    @Override
    public void setPresence(long presenceStartTime, long presenceEndTime, int presenceStatus, String messageText,
                            String messageIndex, long[] recurringDateRange, ResultCallback<Void> callback) {
        // The store gets the start, end, recurring range and message text, with null as the fifth
        // argument.
        store().updateOutOfOffice(presenceStartTime, presenceEndTime, recurringDateRange, messageText, null, callback);
    }

    /**
     * Listeners hear of every completed read, even when callback is null; errors reach only the
     * callback.
     */
    private ResultCallback<List<PresenceData>> notifying(ResultCallback<List<PresenceData>> callback) {
        return new ResultCallback<List<PresenceData>>() {
            // Because onCompleted is overridden, a store calling onSuccess or onResult reaches it
            // through the ResultCallback ring; onFailure and onFailed reach onError the same way.
            @Override
            public void onCompleted(List<PresenceData> result) {
                // A copy is iterated, so a listener that adds or removes listeners while being
                // notified cannot break the loop.
                for (PresenceListener l : new ArrayList<>(listeners)) {
                    l.onPresencesLoaded(result);
                }
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };
    }
}
