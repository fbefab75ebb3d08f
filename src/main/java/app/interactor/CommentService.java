/*
 * Declares what can be done with the comments of one board or chat: find, load, page, post, edit,
 * delete, react, mark read and manage attachments. Only findComment returns its result directly;
 * every other operation is void and answers, if at all, through a ResultCallback, a listener or
 * CommentCallbacks. After the declared operations come default methods that give further names to
 * existing ones. An implementation therefore writes only the abstract methods, while callers may
 * use either name. Each default forwards to one other method of this interface.
 */
package app.interactor;

import app.callbacks.DataListener;
import app.content.FileContent;
import app.model2.BaseObject;
import app.model2.Board;
import app.model2.Feed;
import app.model2.Folder;
import app.model2.MediaItem;
import app.model2.TodoItem;
import app.model2.UserBinder;
import app.upload.ContentUploader;

import java.util.Collection;
import java.util.List;

public interface CommentService {
    Feed findComment(String feedId);

    void clearCache();

    void subscribeFeeds(DataListener<ChatMessage> listener);

    void loadDetails(ContentUploader uploader);

    void deleteAttachment(MediaItem item, ResultCallback<Void> callback);

    void postComment(String text, String richText, List<String> userIds, String extra, BaseObject baseObject, FileContent content, ChatMessage message, ResultCallback<Feed> callback);

    void loadComments(ResultCallback<Collection<Feed>> callback);

    @Deprecated
    void createTodoItem(String text, String richText, List<String> userIds, ResultCallback<TodoItem> callback);

    void updateComment(Feed feed, String text, String richText, List<String> userIds, boolean flag, String extra, FileContent content, ChatMessage message, ResultCallback<Void> callback);

    void markRead(BaseObject board, CommentCallbacks callbacks);

    void getLink(Feed feed, ResultCallback<String> callback);

    void setHidden(Feed feed, String reaction, boolean update, ResultCallback<Void> callback);

    void createComment(String text, String richText, List<String> userIds, String extra, ResultCallback<Feed> callback);

    /** A voice message: a comment named name whose media is the recording at path, duration ms long. */
    void postVoiceComment(String name, String path, long duration, ResultCallback<Feed> callback);

    void searchComments(Long timestamp, Integer count, Integer offset, ResultCallback<Collection<Feed>> callback);

    void deleteComment(Feed feed, ResultCallback<Void> callback);

    void attachFile(String text, String richText, String description, String extra, FileContent content, ResultCallback<Void> callback);

    void loadAllComments(ResultCallback<Collection<Feed>> callback);

    void updateTimestamp(Feed feed, String text, long timestamp, String extra, ResultCallback<Void> callback);

    void updateStatus(MediaItem item, ResultCallback<Void> callback);

    void setRead(Feed feed, boolean read, ResultCallback<Void> callback);

    void attachToFolder(Feed feed, UserBinder binder, Folder folder, String name, ResultCallback<Void> callback);

    void editComment(Feed feed, String text, long timestamp, String extra, BaseObject baseObject, FileContent content, ResultCallback<Void> callback);

    void setStarred(Feed feed, boolean starred, ResultCallback<Void> callback);

    void replaceAttachment(Feed feed, String path, FileContent content, ResultCallback<Void> callback);

    // The names callers use beside the declared ones.

    default void attachBoard(BaseObject board, CommentCallbacks callbacks) {
        markRead(board, callbacks);
    }

    default void initialize(BaseObject board, CommentCallbacks callbacks) {
        markRead(board, callbacks);
    }

    default void load(BaseObject board, CommentCallbacks callbacks) {
        markRead(board, callbacks);
    }

    /**
     * Another name for loadDetails, with the same uploader.
     */
    default void setGeotagListener(ContentUploader uploader) {
        loadDetails(uploader);
    }

    /** The host app's delegate: its uploader takes over this chat's uploads (as setGeotagListener). */
    default void setDelegate(livechat.MepClientDelegate delegate) {
        setGeotagListener(livechat.MepClientDelegate.getGeotagListener());
    }

    /**
     * loadFeedPage, loadFeeds and queryFeeds all call searchComments. Their long and int arguments
     * are boxed, so searchComments never gets a null timestamp or count from them, while offset
     * passes through as given and may be null.
     */
    default void loadFeedPage(long timestamp, int count, Integer offset, ResultCallback<Collection<Feed>> callback) {
        searchComments(timestamp, count, offset, callback);
    }

    default void loadFeeds(long timestamp, int count, Integer offset, ResultCallback<Collection<Feed>> callback) {
        searchComments(timestamp, count, offset, callback);
    }

    default void queryFeeds(long timestamp, int count, Integer offset, ResultCallback<Collection<Feed>> callback) {
        searchComments(timestamp, count, offset, callback);
    }

    default void deleteFeed(Feed feed, boolean flag, ResultCallback<Void> callback) {
        // Another name for deleteComment, with the same feed and callback.
        deleteComment(feed, callback);
    }

    /**
     * sendText, sendTextMessage and forwardTextMessage all call attachFile with their arguments in
     * the same order, so they behave identically.
     */
    default void sendText(String text, String richText, String description, String extra, FileContent content,
                          ResultCallback<Void> callback) {
        attachFile(text, richText, description, extra, content, callback);
    }

    default void sendTextMessage(String text, String richText, String description, String extra, FileContent content,
                                 ResultCallback<Void> callback) {
        attachFile(text, richText, description, extra, content, callback);
    }

    default void forwardTextMessage(String text, String richText, String description, String extra, FileContent content,
                                    ResultCallback<Void> callback) {
        attachFile(text, richText, description, extra, content, callback);
    }

    /**
     * Same as postComment, argument for argument.
     */
    default void sendComment(String text, String richText, List<String> userIds, String extra, BaseObject baseObject,
                             FileContent content, ChatMessage message, ResultCallback<Feed> callback) {
        postComment(text, richText, userIds, extra, baseObject, content, message, callback);
    }

    /**
     * Forwards to editComment unchanged.
     */
    default void updateCommentContent(Feed feed, String text, long timestamp, String extra, BaseObject baseObject,
                                      FileContent content, ResultCallback<Void> callback) {
        editComment(feed, text, timestamp, extra, baseObject, content, callback);
    }

    /**
     * Reaction changes go through setHidden, with reaction and update passed as they are.
     */
    default void updateReactions(Feed feed, String reaction, boolean update, ResultCallback<Void> callback) {
        setHidden(feed, reaction, update, callback);
    }

    /**
     * Declares no methods; it only gives callers a type of this name.
     */
    public interface CommentListener {
    }

    /**
     * This method is abstract, so every implementation must supply it even though it is declared
     * among the defaults.
     */
    void setPosition(Feed feed, int position, ResultCallback<Void> callback);

    /**
     * Passed to markRead and to its aliases attachBoard, initialize and load.
     */
    public interface CommentCallbacks {
        void onLoaded(List<Feed> feeds);

        void onRemoved(List<Feed> feeds);

        void onStart();

        void onUpdated(List<Feed> feeds);
    }

    /**
     * Another name for getLink; the callback receives the same string result.
     */
    default void linkBotAccount(Feed feed, ResultCallback<String> callback) {
        getLink(feed, callback);
    }

    /**
     * Another name for replaceAttachment, with unchanged arguments.
     */
    default void updateUrlPreview(Feed feed, String path, FileContent content, ResultCallback<Void> callback) {
        replaceAttachment(feed, path, content, callback);
    }
}
