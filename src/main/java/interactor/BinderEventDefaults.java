/*
 * Static fallbacks a BinderEventListener can call from an event it renames. Six of them forward to
 * another method of the same listener, passing member lists on as given. The other ten return at
 * once and drop their arguments.
 */
package interactor;

import java.util.List;

import app.interactor.BinderRepository;
import app.model2.BoardUser;

/**
 * What a BinderRepository.BinderEventListener does by default for each event, for listeners that
 * override a name only to hand it on: each reaches the name the listener's default reaches.
 */
public final class BinderEventDefaults {

    private BinderEventDefaults() {
    }

    /**
     * The listener must not be null here, since it is called; the empty fallbacks never touch it.
     */
    public static void onUpdated(BinderRepository.BinderEventListener l) {
        l.onBoardUpdated();
    }

    /**
     * Update failures go nowhere, as with onErrorReceived and onFailed: the code and message are
     * dropped.
     */
    public static void onUpdateFailed(BinderRepository.BinderEventListener l, int errorCode, String message) {
    }

    public static void onUpToDate(BinderRepository.BinderEventListener l) {
        l.onBinderUpToDate();
    }

    public static void onErrorReceived(BinderRepository.BinderEventListener l, int errorCode, String message) {
    }

    public static void onRoutingUpdated(BinderRepository.BinderEventListener l) {
        l.onRoutingStatusUpdated();
    }

    /**
     * Unlike added and removed members, updated members are not handed on, and the list is
     * dropped.
     */
    public static void onMembersUpdated(BinderRepository.BinderEventListener l, List<BoardUser> users) {
    }

    /**
     * The same list object the caller passed goes to onMembersCreated, unchanged.
     */
    public static void onMembersAdded(BinderRepository.BinderEventListener l, List<BoardUser> users) {
        l.onMembersCreated(users);
    }

    public static void onMembersRemoved(BinderRepository.BinderEventListener l, List<BoardUser> users) {
        l.onMembersDeleted(users);
    }

    public static void onMemberChanged(BinderRepository.BinderEventListener l, BinderRepository.BinderMember member) {
    }

    public static void onTyping(BinderRepository.BinderEventListener l, BoardUser user, long delay) {
    }

    public static void onFailed(BinderRepository.BinderEventListener l, int errorCode, String message) {
    }

    public static void onStatusChanged(BinderRepository.BinderEventListener l, int status) {
    }

    public static void onDeleted(BinderRepository.BinderEventListener l) {
        l.onBinderDeleted();
    }

    public static void onCleared(BinderRepository.BinderEventListener l) {
    }

    public static void onThumbnailUpdated(BinderRepository.BinderEventListener l) {
    }

    public static void onRsvpUpdated(BinderRepository.BinderEventListener l) {
    }
}
