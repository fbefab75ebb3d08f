/*
 * Serves one board's comment feeds through the SDK client. markRead binds the board id and the
 * callbacks, and newRequest builds every request against that board id. subscribeFeeds keeps a
 * live RETRIEVE_LIST subscription whose first answer reports all feeds as loaded and whose pushes
 * report added, updated and removed ones; loadComments and its variants make one-shot reads.
 * Posting, editing, reacting and file calls build CREATE_COMMENT, UPDATE_COMMENT or file requests
 * and report success or the server error. Every path that sees a feed id goes through feedOf, so
 * callers share one cached Feed per id.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.callbacks.DataListener;
import app.client.SdkClient;
import app.content.FileContent;
import app.model2.BaseObject;
import app.model2.Board;
import app.model2.Feed;
import app.model2.Folder;
import app.model2.MediaItem;
import app.model2.TodoItem;
import app.model2.UserBinder;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.upload.ContentUploader;
import core.AppContext;

/**
 * The feeds (comments) of one board: loads and subscribes its "comments" list, posts, edits and
 * deletes comments. markRead (attachBoard, initialize, load) binds the board and the listener that
 * hears of loaded, updated and removed feeds.
 */
public class FeedLoaderImpl implements CommentService {
    private static final String TAG = "FeedLoaderImpl";

    /**
     * Read once at construction, so the SDK client must already be present in AppContext when this
     * class is created.
     */
    private final SdkClient sdk = AppContext.getSdkClient();
    /**
     * Feed cache by id in insertion order; every read and push fills it, and only DELETE pushes
     * and clearCache remove entries.
     */
    private final Map<String, Feed> feeds = new LinkedHashMap<>();
    /**
     * Set by markRead; it is null before that or for a null board, and it is sent as the object id
     * of every request.
     */
    private String boardId;
    private CommentCallbacks callbacks;
    private ContentUploader uploader;
    private String subscriptionId;

    /**
     * Each request gets a fresh random id and the currently bound board id, so calls made before
     * markRead go out with a null object id.
     */
    private Request newRequest(String type) {
        Request req = new Request(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId);
        return req;
    }

    /**
     * Returns the cached Feed for an id, or creates one bound to the current board and caches it,
     * so every caller sees the same instance for an id.
     */
    private Feed feedOf(String feedId) {
        Feed feed = feeds.get(feedId);
        if (feed == null) {
            feed = new Feed();
            feed.setObjectId(boardId);
            feed.setItemId(feedId);
            feeds.put(feedId, feed);
        }
        return feed;
    }

    /**
     * Pending answers are interim; every response handler returns on them and waits for the final
     * answer.
     */
    private static boolean isPending(Response response) {
        return response.getStatus() == Response.ResponseStatus.PENDING;
    }

    /**
     * Passes the server's error code and message on; with a null callback the failure is dropped.
     */
    private static <T> void fail(ResultCallback<T> callback, Response response) {
        if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Shared by the calls whose success carries no value: the callback gets null on success and
     * the server error otherwise.
     */
    private void sendVoid(Request req, ResultCallback<Void> callback) {
        Log.d(TAG, "send: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            if (isPending(response)) {
                return;
            }
            if (!response.isSuccess()) {
                fail(callback, response);
            } else if (callback != null) {
                callback.onSuccess(null);
            }
        });
    }

    /**
     * Turns the comments list into cached Feeds in response order and skips entries with an empty
     * id; null data or a missing list gives an empty list.
     */
    private List<Feed> toFeeds(ResponseData data) {
        List<Feed> list = new ArrayList<>();
        List<ResponseData> items = data == null ? null : data.getList("comments");
        if (items != null) {
            for (ResponseData item : items) {
                String id = item.getString("id");
                if (!TextUtils.isEmpty(id)) {
                    list.add(feedOf(id));
                }
            }
        }
        return list;
    }

    @Override
    public void markRead(BaseObject board, CommentCallbacks callbacks) {
        // Binding a new board does not empty the feed cache; only clearCache does that.
        this.boardId = board == null ? null : board.getObjectId();
        this.callbacks = callbacks;
    }

    @Override
    public void loadDetails(ContentUploader uploader) {
        this.uploader = uploader;
    }

    /**
     * Returns null only for an empty id; any other id, even one never loaded, gets a cached Feed
     * made on the spot.
     */
    @Override
    public Feed findComment(String feedId) {
        if (TextUtils.isEmpty(feedId)) {
            return null;
        }
        return feedOf(feedId);
    }

    /**
     * Ends the live subscription and forgets the feeds and callbacks; the board id and uploader
     * stay, and later answers reach no callbacks until markRead binds new ones.
     */
    @Override
    public void clearCache() {
        if (subscriptionId != null) {
            sdk.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
        feeds.clear();
        callbacks = null;
    }

    /**
     * Subscribes the board's comments: the first answer reports every feed as loaded, later pushes
     * report the added, updated and deleted ones.
     */
    @Override
    public void subscribeFeeds(DataListener<ChatMessage> listener) {
        // Only one subscription is kept: the previous one is dropped before a new id is
        // registered.
        if (subscriptionId != null) {
            sdk.unsubscribe(subscriptionId);
        }
        subscriptionId = UUID.randomUUID().toString();
        sdk.registerSubscription(subscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                if (!response.isSuccess()) {
                    return;
                }
                List<Feed> added = new ArrayList<>();
                List<Feed> updated = new ArrayList<>();
                List<Feed> removed = new ArrayList<>();
                List<ResponseData> items = response.getData().getList("comments");
                if (items == null) {
                    return;
                }
                for (ResponseData item : items) {
                    String id = item.getString("id");
                    String operation = item.getString("operation");
                    // A DELETE for an id that is not cached reports nothing; any operation other
                    // than DELETE or UPDATE, including none, counts as an add.
                    if ("DELETE".equals(operation)) {
                        Feed feed = feeds.remove(id);
                        if (feed != null) removed.add(feed);
                    } else if ("UPDATE".equals(operation)) {
                        updated.add(feedOf(id));
                    } else {
                        added.add(feedOf(id));
                    }
                }
                // The cache is updated before this check, so deletions and new ids are tracked
                // even when no callbacks are bound.
                if (callbacks == null) {
                    return;
                }
                // Lists are reported in the order loaded, updated, removed, and empty lists are
                // not reported.
                if (!added.isEmpty()) callbacks.onLoaded(added);
                if (!updated.isEmpty()) callbacks.onUpdated(updated);
                if (!removed.isEmpty()) callbacks.onRemoved(removed);
            }

            @Override
            public void onResponse(Response response, String requestId) {
                if (isPending(response)) {
                    return;
                }
                // A failed subscription is only logged; the callbacks hear nothing.
                if (!response.isSuccess()) {
                    Log.w(TAG, "subscribeFeeds: errorCode={}, message={}", response.getErrorCode(), response.getErrorMessage());
                    return;
                }
                List<Feed> loaded = toFeeds(response.getData());
                if (callbacks != null) {
                    // onStart comes before the full list, which is passed even when it is empty.
                    callbacks.onStart();
                    callbacks.onLoaded(loaded);
                }
            }
        });
        Request req = newRequest("RETRIEVE_LIST");
        // The request carries the subscription id, so its answer and pushes reach the callback
        // registered above.
        req.setRequestId(subscriptionId);
        req.addParam("property", "comments");
        req.setSubscribe(true);
        req.setRetrieveAll(true);
        Log.d(TAG, "subscribeFeeds: req={}", req);
        sdk.subscribe(req);
    }

    /**
     * A one-shot read without subscribing; the feeds it returns are still added to the cache.
     */
    @Override
    public void loadComments(ResultCallback<Collection<Feed>> callback) {
        Request req = newRequest("RETRIEVE_LIST");
        req.addParam("property", "comments");
        req.setRetrieveAll(true);
        sdk.sendRequest(req, (response, requestId) -> {
            if (isPending(response)) {
                return;
            }
            if (!response.isSuccess()) {
                fail(callback, response);
                return;
            }
            List<Feed> list = toFeeds(response.getData());
            if (callback != null) {
                callback.onSuccess(list);
            }
        });
    }

    @Override
    public void loadAllComments(ResultCallback<Collection<Feed>> callback) {
        // Sends the same single request as loadComments and applies no paging.
        loadComments(callback);
    }

    /**
     * The feeds created before timestamp (any time when it is null or 0), newest last, at most
     * count of them (all when null), skipping the offset newest.
     */
    @Override
    public void searchComments(Long timestamp, Integer count, Integer offset, ResultCallback<Collection<Feed>> callback) {
        loadComments(new ResultCallback<Collection<Feed>>() {
            @Override
            public void onSuccess(Collection<Feed> all) {
                List<Feed> page = new ArrayList<>();
                for (Feed feed : all) {
                    // A null or zero timestamp keeps every feed; otherwise only feeds whose
                    // created_time is strictly earlier remain.
                    if (timestamp == null || timestamp == 0 || feed.getLong("created_time") < timestamp) {
                        page.add(feed);
                    }
                }
                // Example: with 10 matching feeds, offset 2 and count 3, end is 8 and start is 5,
                // so entries 5 to 7 are returned; a negative offset counts as 0, and a null count
                // starts from 0.
                int end = page.size() - (offset == null ? 0 : Math.max(0, offset));
                int start = count == null ? 0 : Math.max(0, end - count);
                if (callback != null) {
                    // When the offset reaches or passes the number of matches, end is 0 or less
                    // and an empty list is returned.
                    callback.onSuccess(end <= 0 ? new ArrayList<>() : new ArrayList<>(page.subList(start, end)));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    /**
     * text is always set, even when null; rich text, mentions, custom data and custom info are
     * added only when non-empty, and custom info only from enabled content.
     */
    private Request commentRequest(String text, String richText, List<String> userIds, String extra, FileContent content) {
        Request req = newRequest("CREATE_COMMENT");
        req.addParam("text", text);
        if (!TextUtils.isEmpty(richText)) {
            req.addParam("rich_text", richText);
        }
        if (userIds != null && !userIds.isEmpty()) {
            req.addParam("mentioned_user_ids", userIds);
        }
        if (!TextUtils.isEmpty(extra)) {
            req.addParam("custom_data", extra);
        }
        if (content != null && content.isEnabled() && !TextUtils.isEmpty(content.getCustomInfo())) {
            req.addParam("custom_info", content.getCustomInfo());
        }
        return req;
    }

    private void sendComment(Request req, ResultCallback<Feed> callback) {
        Log.d(TAG, "sendComment: req={}", req);
        sdk.startTask(req, (response, requestId) -> {
            if (isPending(response)) {
                return;
            }
            if (!response.isSuccess()) {
                fail(callback, response);
                return;
            }
            // The new comment's id from the answer becomes a cached Feed; an answer without an id
            // still counts as success but hands the callback null.
            String id = response.getData() == null ? null : response.getData().getString("id");
            if (callback != null) {
                callback.onSuccess(TextUtils.isEmpty(id) ? null : feedOf(id));
            }
        });
    }

    @Override
    public void createComment(String text, String richText, List<String> userIds, String extra, ResultCallback<Feed> callback) {
        sendComment(commentRequest(text, richText, userIds, extra, null), callback);
    }

    @Override
    public void postVoiceComment(String name, String path, long duration, ResultCallback<Feed> callback) {
        // The name becomes the comment text, and the file path and duration go with it as extra
        // parameters.
        Request req = commentRequest(name, null, null, null, null);
        req.addParam("path", path);
        req.addParam("media_duration", duration);
        sendComment(req, callback);
    }

    /**
     * A reply to baseObject (a feed, file or other item of the board) when it is given.
     */
    @Override
    public void postComment(String text, String richText, List<String> userIds, String extra, BaseObject baseObject,
                            FileContent content, ChatMessage message, ResultCallback<Feed> callback) {
        Request req = commentRequest(text, richText, userIds, extra, content);
        // reply_to is added only when the given object has a non-empty id; otherwise the comment
        // is posted on its own.
        if (baseObject != null && !TextUtils.isEmpty(baseObject.getId())) {
            req.addParam("reply_to", baseObject.getId());
        }
        sendComment(req, callback);
    }

    /**
     * Sends text (and the description after it, on its own line) as one comment.
     */
    @Override
    public void attachFile(String text, String richText, String description, String extra, FileContent content,
                           ResultCallback<Void> callback) {
        // Example: text Report with description Notes sends Report, then a line break, then Notes;
        // empty text sends only Notes, and an empty description leaves the text unchanged.
        String message = text;
        if (!TextUtils.isEmpty(description)) {
            message = TextUtils.isEmpty(text) ? description : text + "\n" + description;
        }
        // The created Feed is dropped, so the caller learns only of success or the error.
        sendComment(commentRequest(message, richText, null, extra, content), new ResultCallback<Feed>() {
            @Override
            public void onSuccess(Feed result) {
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void createTodoItem(String text, String richText, List<String> userIds, ResultCallback<TodoItem> callback) {
        Request req = newRequest("CREATE_TODO");
        req.addParam("name", text);
        // The note is sent even when richText is null, unlike comments, where rich text is
        // optional.
        req.addParam("note", richText);
        if (userIds != null && !userIds.isEmpty()) {
            req.addParam("mentioned_user_ids", userIds);
        }
        sdk.sendRequest(req, (response, requestId) -> {
            if (isPending(response)) {
                return;
            }
            if (!response.isSuccess()) {
                fail(callback, response);
                return;
            }
            TodoItem todo = new TodoItem();
            todo.setObjectId(boardId);
            todo.setItemId(response.getData().getString("todo_id"));
            if (callback != null) callback.onSuccess(todo);
        });
    }

    /**
     * Addresses the request to the feed's item on the current board; a null feed leaves the item
     * id null.
     */
    private Request feedRequest(String type, Feed feed) {
        Request req = newRequest(type);
        req.setItemId(feed == null ? null : feed.getId());
        return req;
    }

    @Override
    public void updateComment(Feed feed, String text, String richText, List<String> userIds, boolean flag, String extra,
                              FileContent content, ChatMessage message, ResultCallback<Void> callback) {
        Request req = feedRequest("UPDATE_COMMENT", feed);
        req.addParam("text", text);
        // Unlike creation, text and rich text are always sent, and a non-null mention list is sent
        // even when it is empty.
        req.addParam("rich_text", richText);
        if (userIds != null) {
            req.addParam("mentioned_user_ids", userIds);
        }
        if (!TextUtils.isEmpty(extra)) {
            req.addParam("custom_data", extra);
        }
        sendVoid(req, callback);
    }

    @Override
    public void editComment(Feed feed, String text, long timestamp, String extra, BaseObject baseObject, FileContent content,
                            ResultCallback<Void> callback) {
        Request req = feedRequest("UPDATE_COMMENT", feed);
        req.addParam("text", text);
        // The timestamp goes out as due_date only when it is positive; 0 or less leaves it out of
        // the request.
        if (timestamp > 0) {
            req.addParam("due_date", timestamp);
        }
        if (!TextUtils.isEmpty(extra)) {
            req.addParam("custom_data", extra);
        }
        sendVoid(req, callback);
    }

    @Override
    public void updateTimestamp(Feed feed, String text, long timestamp, String extra, ResultCallback<Void> callback) {
        editComment(feed, text, timestamp, extra, null, null, callback);
    }

    @Override
    public void deleteComment(Feed feed, ResultCallback<Void> callback) {
        sendVoid(feedRequest("DELETE_COMMENT", feed), callback);
    }

    /**
     * Adds (update true) or removes the current user's reaction to feed.
     */
    @Override
    public void setHidden(Feed feed, String reaction, boolean update, ResultCallback<Void> callback) {
        Request req = feedRequest("UPDATE_COMMENT", feed);
        req.addParam("reaction", reaction);
        // update true sends is_remove false, which adds the reaction; update false removes it.
        req.addParam("is_remove", !update);
        sendVoid(req, callback);
    }

    @Override
    public void setRead(Feed feed, boolean read, ResultCallback<Void> callback) {
        Request req = feedRequest("UPDATE_COMMENT", feed);
        req.addParam("is_read", read);
        sendVoid(req, callback);
    }

    @Override
    public void setStarred(Feed feed, boolean starred, ResultCallback<Void> callback) {
        Request req = feedRequest("UPDATE_COMMENT", feed);
        req.addParam("is_starred", starred);
        sendVoid(req, callback);
    }

    @Override
    public void setPosition(Feed feed, int position, ResultCallback<Void> callback) {
        Request req = feedRequest("UPDATE_COMMENT", feed);
        req.addParam("position", position);
        sendVoid(req, callback);
    }

    @Override
    public void getLink(Feed feed, ResultCallback<String> callback) {
        // Asks for a view token for the feed; the url field of the answer is handed to the
        // callback.
        Request req = feedRequest("CREATE_BOARD_VIEW_TOKEN", feed);
        sdk.sendRequest(req, (response, requestId) -> {
            if (isPending(response)) {
                return;
            }
            if (!response.isSuccess()) {
                fail(callback, response);
            } else if (callback != null) {
                callback.onSuccess(response.getData().getString("url"));
            }
        });
    }

    @Override
    public void deleteAttachment(MediaItem item, ResultCallback<Void> callback) {
        Request req = newRequest("DELETE_FILE");
        req.setItemId(item.getId());
        sendVoid(req, callback);
    }

    @Override
    public void updateStatus(MediaItem item, ResultCallback<Void> callback) {
        Request req = newRequest("UPDATE_FILE");
        req.setItemId(item.getId());
        // Sends the status already stored on the item, so the caller must set it before calling.
        req.addParam("status", item.getInt("status"));
        sendVoid(req, callback);
    }

    @Override
    public void replaceAttachment(Feed feed, String path, FileContent content, ResultCallback<Void> callback) {
        Request req = newRequest("UPLOAD_ORIGINAL_FILE");
        req.setItemId(feed.getId());
        req.addParam("path", path);
        sendVoid(req, callback);
    }

    @Override
    public void attachToFolder(Feed feed, UserBinder binder, Folder folder, String name, ResultCallback<Void> callback) {
        Request req = feedRequest("CREATE_FILE", feed);
        // The binder is the given binder's board, else the current board; the folder id is set
        // only when a folder is given.
        req.setBinderId(binder == null ? boardId : binder.getBoardId());
        if (folder != null) {
            req.setFolderId(folder.getId());
        }
        req.addParam("name", name);
        sendVoid(req, callback);
    }
}
