/*
 * Receives load events for one board on behalf of GeneralSubscriptionManager, and passes most of
 * them only to BinderCallbackLogger. When the board becomes up to date, it builds a feed loader,
 * or reuses one already stored in the manager's feedSubscriptions under the same board id, and
 * asks that loader for feeds through FeedFetchCallback. On update failure it drops the board's
 * entry from the manager's loaders and hands the error to the caller's callback.
 */
package app.workspace;

import java.util.List;

import app.interactor.BinderCallbackLogger;
import app.interactor.BinderRepository;
import app.interactor.CommentService;
import app.interactor.FeedLoaderImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Feed;

class BoardLoadCallback implements BinderRepository.BinderEventListener {

    /**
     * Shared with the manager, whose loaders and feedSubscriptions maps are read and written here
     * under boardId.
     */
    final GeneralSubscriptionManager manager;
    final Board board;
    /**
     * May be null; onUpdateFailed checks for null before reporting.
     */
    final ResultCallback<List<Feed>> callback;
    /**
     * Key into both manager maps, taken from the board when the load was started.
     */
    final String boardId;

    BoardLoadCallback(GeneralSubscriptionManager manager, Board board, ResultCallback<List<Feed>> callback, String boardId) {
        this.manager = manager;
        this.board = board;
        this.callback = callback;
        this.boardId = boardId;
    }

    @Override
    public void onMembersAdded(List binderMembers) {
        BinderCallbackLogger.logMembersDeleted(this, binderMembers);
    }

    @Override
    public void onCleared() {
        BinderCallbackLogger.logUpdated(this);
    }

    @Override
    public void onMembersRemoved(List binderMembers) {
        BinderCallbackLogger.logMembersUpdated(this, binderMembers);
    }

    @Override
    public void onErrorReceived(int errorCode, String message) {
        BinderCallbackLogger.logUpToDateFailed(this, errorCode, message);
    }

    @Override
    public void onFailed(int errorCode, String message) {
        BinderCallbackLogger.logLoadError(this, errorCode, message);
    }

    @Override
    public void onUpToDateChanged(boolean upToDate) {
        // Once the board is up to date, a feed loader is built for it. FeedUpdateListener passes
        // later feed changes to the manager's listeners, and FeedFetchCallback answers the pending
        // request with the general feeds. A request that joined the load is answered from the
        // loader the first one built.
        if (!upToDate) {
            return;
        }
        if (this.manager.feedSubscriptions.containsKey(this.boardId)) {
            this.manager.feedSubscriptions.get(this.boardId).loadFeeds(0L, Integer.MAX_VALUE, null, new FeedFetchCallback(this));
            return;
        }
        CommentService feedLoaderImpl = new FeedLoaderImpl();
        // Called before loadComments and loadFeeds, so the FeedUpdateListener is already handed to
        // the loader when those calls run.
        feedLoaderImpl.markRead(this.board, new FeedUpdateListener(this));
        feedLoaderImpl.loadComments(null);
        // Uses the same arguments, 0L, Integer.MAX_VALUE and null, that fetchBoardFeeds uses on
        // its cached path.
        feedLoaderImpl.loadFeeds(0L, Integer.MAX_VALUE, null, new FeedFetchCallback(this));
        // Stored only after the calls above; from then on fetchBoardFeeds reads this board's feeds
        // straight from this loader and starts no new board load.
        this.manager.feedSubscriptions.put(this.boardId, feedLoaderImpl);
    }

    @Override
    public void onDeleted() {
        BinderCallbackLogger.logBinderDeleted(this);
    }

    @Override
    public void onMemberChanged(BinderRepository.BinderMember binderMember) {
        BinderCallbackLogger.logUserEnterBinder(this, binderMember);
    }

    @Override
    public void onUpdateFailed(int result, String message) {
        // Dropping the loader means the next request for this board starts a new load instead of
        // joining the failed one.
        this.manager.loaders.remove(this.boardId);
        if (this.callback != null) {
            this.callback.onError(result, message);
        }
    }

    @Override
    public void onRsvpUpdated() {
        BinderCallbackLogger.logRoutingStatusUpdated(this);
    }

    @Override
    public void onMembersUpdated(List binderMembers) {
        BinderCallbackLogger.logMembersCreated(this, binderMembers);
    }

    @Override
    public void onThumbnailUpdated() {
        BinderCallbackLogger.logRsvpUpdated(this);
    }

    @Override
    public void onStatusChanged(int status) {
        BinderCallbackLogger.logContentEdited(this, status);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogger.logSessionsUpdated(this);
    }

    @Override
    public void onTyping(BoardUser boardUser, long delay) {
        BinderCallbackLogger.logMemberTyping(this, boardUser, delay);
    }

    @Override
    public void onRoutingUpdated() {
        BinderCallbackLogger.logUpToDate(this);
    }

    @Override
    public void onUpToDate() {
        BinderCallbackLogger.logThumbnailUpdated(this);
    }

}
