/*
 * Sends create, update, copy and delete requests for one to-do, its comments and its attachments
 * through the shared SDK client, and turns the pushes of three subscriptions into listener calls.
 * addListener stores the to-do and listener and starts the to-do subscription. loadMembers and
 * loadActivities start the attachment and activity subscriptions, each replacing an earlier one of
 * its kind. Attachment objects are cached by id in referencesById, so pushes hand out the same
 * objects the first list returned; BoardActivities keeps the same kind of cache for comments.
 * reset cancels all three subscriptions and drops the listener, but the to-do stays set.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ApiCallbacks;
import app.callbacks.DataListener;
import app.callbacks.DueConfig;
import app.client.SdkClient;
import app.content.FileContent;
import app.model2.BaseObject;
import app.model2.BinderReference;
import app.model2.Board;
import app.model2.Feed;
import app.model2.MediaItem;
import app.model2.TodoItem;
import app.model2.User;
import app.model2.UserBinder;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.upload.ContentUploader;
import core.AppContext;

/**
 * Default implementation of {@link BinderInteractor2}: the actions on one to-do (the one given to
 * addListener) and its three server subscriptions: the board's todos (the to-do itself changed or
 * deleted), the to-do's references (attachments) and the board's comments of the to-do (its
 * activities). Every method that reads the to-do must be called after addListener.
 */
public class BinderTodoInteractor implements BinderInteractor2 {

    private static final String TAG = "BinderTodoInteractor";

    /**
     * Fetched once per instance from AppContext; every request and subscription here, and the
     * BoardActivities helper, go through this one client.
     */
    private final SdkClient sdk = AppContext.getSdk();

    /**
     * Set only by addListener and never cleared; newTodoRequest, the comment methods and the push
     * handlers read its ids, so calling them first throws a NullPointerException.
     */
    private TodoItem todo;
    /**
     * Null until addListener and again after reset; every push handler and the first activity list
     * check it before calling out.
     */
    private BinderFeedListener listener;
    /**
     * Optional; createComment passes file content to it only while it is set.
     */
    private ContentUploader uploader;

    /**
     * Each id is both the request id of the subscribing RETRIEVE_LIST and the key given to
     * registerSubscription and unsubscribe; null or empty means none is live.
     */
    private String todoSubscriptionId;
    private String referencesSubscriptionId;

    /**
     * Insertion-ordered attachment objects by id: filled by the first list and by ADD pushes,
     * trimmed by DELETE pushes and emptied by reset, so one id maps to one object across
     * callbacks.
     */
    private final Map<String, BinderReference> referencesById = new LinkedHashMap<>();
    /**
     * Holds the comment subscription with its own id cache; loadActivities restarts it and reset
     * cancels it.
     */
    private final BoardActivities activities = new BoardActivities(sdk);

    public BinderTodoInteractor() {
    }

    /**
     * A second call switches to the new to-do and listener and restarts only the to-do
     * subscription; attachment and activity subscriptions that are already running are not
     * restarted.
     */
    @Override
    public void addListener(TodoItem binder, BinderFeedListener listener) {
        this.todo = binder;
        this.listener = listener;
        subscribeTodo();
    }

    /**
     * Pushes of the board's todos that name this to-do: UPDATE reaches onCleared2, DELETE
     * onRefreshed. Other to-dos are ignored.
     */
    private void subscribeTodo() {
        // Cancelling first means repeated calls never leave two to-do subscriptions registered.
        cancel(todoSubscriptionId);
        // A fresh random id ties the registered callback to the pushes of this subscription only.
        todoSubscriptionId = UUID.randomUUID().toString();
        sdk.registerSubscription(todoSubscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                // A push without data has nothing to match, so it is dropped along with failures.
                if (response.getStatus() != Response.ResponseStatus.SUCCESS || response.getData() == null) {
                    return;
                }
                // The list covers every changed to-do of the board, so entries are matched by id:
                // with this to-do A, a push of A UPDATE and B DELETE calls onCleared2 once and
                // ignores B.
                List<ResponseData> items = response.getData().getDataList("todos");
                // After reset the listener is null, so late pushes end here.
                if (items == null || listener == null) {
                    return;
                }
                for (ResponseData item : items) {
                    if (!TextUtils.equals(item.getString("id"), todo.getId())) {
                        continue;
                    }
                    // Other operations, such as an ADD, cause no call.
                    String op = item.getString("operation");
                    if ("UPDATE".equals(op)) {
                        listener.onCleared2();
                    } else if ("DELETE".equals(op)) {
                        listener.onRefreshed();
                    }
                }
            }

            @Override
            public void onResponse(Response response, String errorMessage) {
            }
        });
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(todoSubscriptionId);
        req.setObjectId(todo.getObjectId());
        req.setSubscribe(true);
        req.addArg("property", "todos");
        Log.i(TAG, "subscribeTodo(), req={}", req);
        sdk.subscribe(req);
    }

    /**
     * The id is cleared by the callers after it is passed to unsubscribe.
     */
    private void cancel(String subscriptionId) {
        // Null or empty means nothing was subscribed, so no unsubscribe is sent.
        if (!TextUtils.isEmpty(subscriptionId)) {
            sdk.unsubscribe(subscriptionId);
        }
    }

    @Override
    public void reset() {
        cancel(todoSubscriptionId);
        // Each id is nulled right after its cancel, so a second reset or a later subscribe sends
        // no repeat unsubscribe.
        todoSubscriptionId = null;
        cancel(referencesSubscriptionId);
        referencesSubscriptionId = null;
        activities.cancel();
        // Cleared so a later loadMembers builds fresh reference objects.
        referencesById.clear();
        // With the listener gone every push handler stays silent; the to-do itself is kept.
        listener = null;
    }

    /**
     * Addresses a request to this to-do: the object id is its board and the item id is the to-do,
     * with a new random request id per call.
     */
    private Request newTodoRequest(String type) {
        Request req = new Request(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        return req;
    }

    /**
     * Shared by the single-field setters: one UPDATE_TODO carrying only key and value, with its
     * reply turned into callback calls by ApiCallbacks.wrap.
     */
    private void updateTodo(String key, Object value, Callback<Void> callback) {
        Request req = newTodoRequest("UPDATE_TODO");
        req.addArg(key, value);
        Log.i(TAG, "updateTodo(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /** Deletes the to-do. */
    @Override
    public void deleteTodo(Callback<Void> callback) {
        Request req = newTodoRequest("DELETE_TODO");
        Log.i(TAG, "deleteTodo(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * The to-do's activities: the board's comments that belong to it. Later changes reach
     * onBindersCreated/Updated/Removed.
     */
    @Override
    public void loadActivities(final Callback<List<Feed>> callback) {
        // Each call restarts the activities subscription; belongsToTodo is checked per comment, so
        // only comments whose to-do id equals this to-do's are kept and reported.
        activities.subscribe(todo.getObjectId(), this::belongsToTodo, new BoardActivities.Changes() {
            @Override
            public void created(List<Feed> feeds) {
                // Change batches are forwarded only while a listener is set.
                if (listener != null) listener.onBindersCreated(feeds);
            }

            @Override
            public void updated(List<Feed> feeds) {
                if (listener != null) listener.onBindersUpdated(feeds);
            }

            @Override
            public void deleted(List<Feed> feeds) {
                if (listener != null) listener.onBindersRemoved(feeds);
            }
        }, new ResultCallback<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> feeds) {
                // The first list goes to both the listener and the callback; an error goes only to
                // the callback.
                if (listener != null) {
                    listener.onBindersLoaded(feeds);
                }
                if (callback != null) {
                    callback.onCompleted(feeds);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    private boolean belongsToTodo(Feed feed) {
        // A comment with no to-do never counts as this to-do's.
        TodoItem feedTodo = feed.getTodo();
        return feedTodo != null && TextUtils.equals(feedTodo.getId(), todo.getId());
    }

    /** Assigns the to-do to the user (a null user clears the assignee). */
    @Override
    public void setAssignee(User assignee, boolean includeMembers, boolean includeTransactions,
                               boolean includeA, Callback<Void> callback) {
        // The three include flags do not affect the request; clearing is sent as an empty assignee
        // id.
        updateTodo("assignee", assignee == null ? "" : assignee.getId(), callback);
    }

    @Override
    public void reassignTo(String userId, String teamId, ResultCallback<Void> callback) {
        // Unlike setAssignee, userId goes in unchecked, and the team id joins the same UPDATE_TODO
        // only when non-empty.
        Request req = newTodoRequest("UPDATE_TODO");
        req.addArg("assignee", userId);
        if (!TextUtils.isEmpty(teamId)) {
            req.addArg("assignee_team", teamId);
        }
        Log.i(TAG, "reassignTo(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /** Creates a to-do named name in parentBinder. */
    @Override
    public void createTodo(Board parentBinder, String name, String description, boolean member,
                             final Callback<TodoItem> callback) {
        // Does not read this to-do, so it works without addListener; the description goes to
        // BinderTodoListInteractorImpl's shared builder, while member is not passed on.
        Request req = BinderTodoListInteractorImpl.buildCreateTodoRequest(parentBinder, name, description, null, -1, -1);
        sdk.sendRequest(req, (response, errorMessage) -> {
            // On SUCCESS the response and callback go to notifyTodoCreated; any other status goes
            // straight to onError.
            if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                BinderTodoListInteractorImpl.notifyTodoCreated(response, parentBinder, callback);
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    /** Sets my reminder of the to-do to the given time. */
    @Override
    public void setMyReminderTime(long reminderTime, boolean isOwner, Callback<Void> callback) {
        // isOwner does not affect the request; the time is sent as given.
        updateTodo("my_reminder_time", reminderTime, callback);
    }

    /** Deletes one attachment of the to-do. */
    @Override
    public void deleteAttachment(BinderReference attachment, Callback<Void> callback) {
        // DELETE_TODO_REFERENCE takes a list of ids, so the single id is wrapped; referencesById
        // only loses the entry when a DELETE push for it arrives.
        List<String> ids = new ArrayList<>();
        ids.add(attachment.getId());
        Request req = newTodoRequest("DELETE_TODO_REFERENCE");
        req.addArg("references", ids);
        Log.i(TAG, "deleteAttachment(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * The to-do's attachments. Later changes reach onMembersUpdated3 (added), onMembersRemoved3
     * (updated) and onMembersLoaded (deleted), the way TodoPresenter reads them.
     */
    @Override
    public void loadMembers(final Callback<List<BinderReference>> callback) {
        // Cancelling first means repeated calls never leave two attachment subscriptions
        // registered.
        cancel(referencesSubscriptionId);
        referencesSubscriptionId = UUID.randomUUID().toString();
        sdk.registerSubscription(referencesSubscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                if (response.getStatus() != Response.ResponseStatus.SUCCESS || response.getData() == null) {
                    return;
                }
                // Entries are sorted by operation so the listener gets at most one call per kind
                // per push: ADD r1, ADD r2 and DELETE r3 (cached) give onMembersUpdated3 with [r1,
                // r2] and onMembersLoaded with [r3].
                List<ResponseData> items = response.getData().getList("references");
                if (items == null) {
                    return;
                }
                List<BinderReference> added = new ArrayList<>();
                List<BinderReference> updated = new ArrayList<>();
                List<BinderReference> removed = new ArrayList<>();
                for (ResponseData item : items) {
                    String id = item.getString("id");
                    String op = item.getString("operation");
                    if ("ADD".equals(op)) {
                        BinderReference ref = referencesById.get(id);
                        // An ADD for a cached id reuses that object, so a repeated ADD is reported
                        // again but never makes a second entry.
                        if (ref == null) {
                            ref = new BinderReference(todo.getObjectId(), id);
                            referencesById.put(id, ref);
                        }
                        added.add(ref);
                    } else if ("UPDATE".equals(op)) {
                        BinderReference ref = referencesById.get(id);
                        // An UPDATE for an id not in the cache is dropped instead of creating a
                        // reference.
                        if (ref != null) {
                            updated.add(ref);
                        }
                    } else if ("DELETE".equals(op)) {
                        BinderReference ref = referencesById.remove(id);
                        // The listener gets the cached object that was removed; an unknown id
                        // reports nothing.
                        if (ref != null) {
                            removed.add(ref);
                        }
                    }
                }
                // The cache changes above happen with or without a listener; only the
                // notifications depend on it.
                if (listener != null) {
                    if (!added.isEmpty()) listener.onMembersUpdated3(added);
                    if (!updated.isEmpty()) listener.onMembersRemoved3(updated);
                    if (!removed.isEmpty()) listener.onMembersLoaded(removed);
                }
            }

            @Override
            public void onResponse(Response response, String errorMessage) {
                // Any status other than SUCCESS goes to onError and leaves the cache untouched.
                if (response.getStatus() != Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                    return;
                }
                List<BinderReference> references = new ArrayList<>();
                // Missing data or a missing list still completes, with an empty list.
                List<ResponseData> items = response.getData() == null ? null : response.getData().getList("references");
                if (items != null) {
                    for (ResponseData item : items) {
                        String id = item.getString("id");
                        // The first list fills the same cache the pushes read, so later UPDATE and
                        // DELETE pushes find the objects handed to the callback.
                        BinderReference ref = referencesById.get(id);
                        if (ref == null) {
                            ref = new BinderReference(todo.getObjectId(), id);
                            referencesById.put(id, ref);
                        }
                        references.add(ref);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(references);
                }
            }
        });
        // Subscribed on the to-do itself, since newTodoRequest sets its item id, with property
        // references.
        Request req = newTodoRequest("RETRIEVE_LIST");
        req.setRequestId(referencesSubscriptionId);
        req.setSubscribe(true);
        req.addArg("property", "references");
        Log.i(TAG, "subscribeAttachments(), req={}", req);
        sdk.subscribe(req);
    }

    @Override
    public void updateBinderFlags(String binderId, boolean isumc, boolean flagA, Callback<Void> callback) {
        unsupported("updateBinderFlags", callback);
    }

    /** Copies the to-do into the target binder; the callback gets the copy. */
    @Override
    public void copyTodo(UserBinder targetBinder, final Callback<TodoItem> callback) {
        Request req = newTodoRequest("COPY_TODO");
        req.addArg("todo_id", todo.getId());
        req.addArg("to_board_id", targetBinder.getBoardId());
        Log.i(TAG, "copyTodo(), req={}", req);
        sdk.sendRequest(req, (response, errorMessage) -> {
            if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                ResponseData data = response.getData();
                // copy stays null when the reply has no data, so a success may complete with null.
                TodoItem copy = null;
                if (data != null) {
                    copy = new TodoItem(targetBinder.getBoardId(), data.getString("todo_id"));
                }
                if (callback != null) {
                    callback.onCompleted(copy);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    /** The uploader that takes the files of the comments created here. */
    @Override
    public void setUploader(ContentUploader uploader) {
        // Read by createComment at call time, so a change affects later comments only; null turns
        // off file handling.
        this.uploader = uploader;
    }

    /** Delivers the current user's tags to the listener (nothing to do without one). */
    @Override
    public void loadMyTags(final DataListener<ChatMessage> listener) {
        // The parameter shadows the listener field, which plays no part here.
        if (listener == null) {
            return;
        }
        // A one-off read of the current user's tags list, addressed by the user's object id, with
        // no subscription.
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addArg("property", "tags");
        sdk.sendRequest(req, (response, errorMessage) -> {
            List<ResponseData> items = response.getData() == null ? null : response.getData().getList("tags");
            // A failed reply, or one without a tags list, never reaches the listener.
            if (!response.isSuccess() || items == null) {
                return;
            }
            for (ResponseData item : items) {
                // Each tag object gets only the user's object id and the tag id, and is delivered
                // on its own with null as the second argument.
                ChatMessage tag = new ChatMessage();
                tag.setObjectId(sdk.getUserObjectId());
                tag.setId(item.getString("id"));
                listener.deliver(tag, null);
            }
        });
    }

    /** Sets the due date of the to-do. */
    @Override
    public void setDueDate(long dueDate, Callback<Void> callback) {
        // Sent as given, with no range check; zero or negative values reach the server unchanged.
        updateTodo("due_date", dueDate, callback);
    }

    /** Renames the to-do (the edit screen's name). */
    public void rename(String name, Callback<Void> callback) {
        // Not declared in the interface; the name is sent without a null or empty check.
        updateTodo("name", name, callback);
    }

    /** Attaches the files and pages to the to-do, in one request. */
    @Override
    public void createAttachments(List<BaseObject> items, Callback<Void> callback) {
        // One JSON object per item pairs its id with its board id; an empty list still sends the
        // request with no references.
        List<JSONObject> references = new ArrayList<>();
        try {
            for (BaseObject item : items) {
                references.add(new JSONObject().put("object_id", item.getId()).put("board_id", item.getObjectId()));
            }
        } catch (JSONException e) {
            Log.e(TAG, "createAttachments", e);
        }
        Request req = newTodoRequest("CREATE_TODO_REFERENCE");
        req.addArg("references", references);
        Log.i(TAG, "createAttachments(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    @Override
    public void archiveBinder(long binderId, boolean flagA, boolean flagB, Callback<Void> callback) {
        unsupported("archiveBinder", callback);
    }

    @Override
    public void updateItems(List<BaseObject> items, boolean updateName, Callback<Void> callback) {
        unsupported("updateItems", callback);
    }

    @Override
    public void updateBinderX(String binderId, String value, Callback<Void> callback) {
        unsupported("updateBinderX", callback);
    }

    /**
     * A comment on the to-do (a board comment that names it): the text (emoji mapped), the raw
     * text when it differs, the mentioned users and the extra message and time when given.
     */
    @Override
    public void createComment(String text, String originalText, List<String> mentionedUserIds, String message,
                           long timestamp, FileContent options, ChatMessage extraPermission,
                           final Callback<MediaItem> callback) {
        Request req = new Request("CREATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.addArg("todo", todo.getId());
        // Optional parts join only when present: text and message when non-null, original text and
        // mentions when non-empty, and timestamp when positive, so a timestamp of 0 is left out.
        if (text != null) {
            req.addArg("text", text);
        }
        if (!TextUtils.isEmpty(originalText)) {
            req.addArg("original_text", originalText);
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addArg("mentioned_user_ids", mentionedUserIds);
        }
        if (message != null) {
            req.addArg("message", message);
        }
        if (timestamp > 0) {
            req.addArg("timestamp", timestamp);
        }
        // File content is handed to the uploader together with the request before the request is
        // sent; with no uploader set, options is not used.
        if (options != null && uploader != null) {
            uploader.upload(new Board(todo.getObjectId()), options, req);
        }
        Log.i(TAG, "createComment(), req={}", req);
        sdk.sendRequest(req, (response, errorMessage) -> {
            if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                // comment stays null when the reply has no data; otherwise it holds the board id
                // and the returned comment_id.
                MediaItem comment = null;
                if (response.getData() != null) {
                    comment = new MediaItem();
                    comment.setObjectId(todo.getObjectId());
                    comment.setId(response.getData().getString("comment_id"));
                }
                if (callback != null) {
                    callback.onCompleted(comment);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    /** Edits a comment of the to-do. */
    @Override
    public void updateComment(MediaItem comment, String text, String originalText, List<String> mentionedUserIds,
                          FileContent options, ChatMessage chatMessage, Callback<Void> callback) {
        Request req = new Request("UPDATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.setItemId(comment.getId());
        // Unlike createComment, text is added without a null check, and options and chatMessage do
        // not affect the request.
        req.addArg("text", text);
        if (!TextUtils.isEmpty(originalText)) {
            req.addArg("original_text", originalText);
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addArg("mentioned_user_ids", mentionedUserIds);
        }
        Log.i(TAG, "updateComment(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /** Deletes a comment of the to-do. */
    @Override
    public void deleteComment(MediaItem comment, Callback<Void> callback) {
        Request req = new Request("DELETE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        // Addressed by board and comment id; the to-do id is not sent.
        req.setItemId(comment.getId());
        Log.i(TAG, "deleteComment(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /** Marks the to-do completed or not completed. */
    @Override
    public void setCompleted(boolean completed, Callback<Void> callback) {
        updateTodo("is_completed", completed, callback);
    }

    @Override
    public void setPermission(DueConfig dueConfig, Boolean enabled, boolean useItem, boolean permissionId,
                              Callback<Void> callback) {
        unsupported("setPermission", callback);
    }

    @Override
    public void setNotifications(boolean notify, boolean global, Callback<Void> callback) {
        unsupported("setNotifications", callback);
    }

    /** Members no caller of a to-do reaches: an honest failure. */
    private void unsupported(String name, Callback<Void> callback) {
        // Sends no request: it logs a warning and fails at once with code 400, so archiveBinder,
        // for example, reports "archiveBinder is not a to-do action".
        Log.w(TAG, "{}: not a to-do action", name);
        if (callback != null) {
            callback.onError(400, name + " is not a to-do action");
        }
    }
}
