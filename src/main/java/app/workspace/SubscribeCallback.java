/*
 * Listens to one board's binder events on behalf of a single feed request opened by
 * SubscriptionManager.openBoardSession. Most events are only handed to BinderCallbackLogger. When
 * the board first becomes up to date, onUpToDateChanged builds a feed loader, stores it in the
 * manager's feedLoaders and sends the full feed query through FeedFetchCallback, which keeps only
 * quick links for the waiting callback. onUpdateFailed reports its error to that callback
 * directly.
 */
package app.workspace;

import java.util.List;

import app.interactor.BinderCallbackLogger;
import app.interactor.BinderRepository;
import app.interactor.Callback;
import app.interactor.FeedLoaderImpl;
import app.model2.Board;
import app.model2.BoardUser;

class SubscribeCallback implements BinderRepository.BinderEventListener {
    /**
     * Owner of feedLoaders and listeners; FeedFetchCallback and SubscriptionListenerBridge reach
     * the manager through this field.
     */
    final SubscriptionManager manager;
    final Board board;
    /**
     * The caller's callback from fetchFeeds2. It may be null, and every use here checks it first.
     */
    final Callback callback;

    SubscribeCallback(SubscriptionManager manager, Board board, Callback callback) {
        this.manager = manager;
        this.board = board;
        this.callback = callback;
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onMemberChanged(BinderRepository.BinderMember binderMember) {
        // This handler, like every other one here except onUpToDateChanged and onUpdateFailed,
        // only passes this listener and the event data to BinderCallbackLogger and changes no
        // state.
        BinderCallbackLogger.logUserEnterBinder(this, binderMember);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onMembersAdded(List list) {
        BinderCallbackLogger.logMembersDeleted(this, list);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onMembersRemoved(List list) {
        BinderCallbackLogger.logMembersUpdated(this, list);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onMembersUpdated(List list) {
        BinderCallbackLogger.logMembersCreated(this, list);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onSessionsUpdated() {
        BinderCallbackLogger.logSessionsUpdated(this);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onStatusChanged(int status) {
        BinderCallbackLogger.logContentEdited(this, status);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onTyping(BoardUser boardUser, long delay) {
        BinderCallbackLogger.logMemberTyping(this, boardUser, delay);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onUpToDate() {
        BinderCallbackLogger.logThumbnailUpdated(this);
    }

    /**
     * Marks the board read through a bridge that forwards comment changes to the manager's
     * listeners, loads comments, then queries all feeds for the waiting callback. The loader is
     * stored under the binder id so later fetchFeeds2 calls query it instead of opening a new
     * session. It runs once: not for upToDate false, nor when a loader is already stored.
     */
    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onUpToDateChanged(boolean upToDate) {
        if (!upToDate || this.manager.feedLoaders.containsKey(this.board.getBinderId())) {
            return;
        }
        FeedLoaderImpl feedLoaderImpl = new FeedLoaderImpl();
        feedLoaderImpl.markRead(this.board, new SubscriptionListenerBridge(this));
        feedLoaderImpl.loadComments(null);
        // Offset 0 and a count of Integer.MAX_VALUE request the whole range, and FeedFetchCallback
        // narrows the result to quick links.
        feedLoaderImpl.queryFeeds(0, Integer.MAX_VALUE, null, new FeedFetchCallback(this));
        // The loader is stored only after the query is sent. The key is the same binder id checked
        // above, so a later up-to-date event for this board returns early.
        this.manager.feedLoaders.put(this.board.getBinderId(), feedLoaderImpl);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onRoutingUpdated() {
        BinderCallbackLogger.logUpToDate(this);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onCleared() {
        BinderCallbackLogger.logUpdated(this);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onDeleted() {
        BinderCallbackLogger.logBinderDeleted(this);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onRsvpUpdated() {
        BinderCallbackLogger.logRoutingStatusUpdated(this);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onThumbnailUpdated() {
        BinderCallbackLogger.logRsvpUpdated(this);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onFailed(int errorCode, String message) {
        BinderCallbackLogger.logLoadError(this, errorCode, message);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onErrorReceived(int errorCode, String message) {
        BinderCallbackLogger.logUpToDateFailed(this, errorCode, message);
    }

    @Override // app.interactor.BinderRepository.BinderEventListener
    public void onUpdateFailed(int result, String message) {
        // The code and message reach the caller unchanged; with no callback the failure is
        // dropped.
        Callback callback = this.callback;
        if (callback != null) {
            callback.onError(result, message);
        }
    }
}
