package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.util.StringUtils;
import core.AppContext;
import app.client.SdkClient;
import app.model2.Board;
import app.model2.RecordingSettings;
import app.model2.TaskEntity;
import app.model2.TodoItem;
import app.util3.TodoItemFactory;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

/**
 * Default implementation of {@link TodoListInteractor}
 * <p>
 */
public class BinderTodoListInteractorImpl implements TodoListInteractor {

    /**
     * Must be set through init before any load or create call, because those all call
     * binder.getBinderId().
     */
    private Board binder;

    private TodoListListener listener;

    private Map<String, TaskEntity> todoMap = new HashMap<>();

    /**
     * To subscribe the todo list property under the specific binder
     */
    private String subscriptionId;

    private SdkClient sdk = AppContext.getSdk();

    public BinderTodoListInteractorImpl() {
    }

    /**
     * The id is cleared after it is passed to unsubscribe, so a second call does nothing.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            sdk.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }

    // Resolves the todo ids of a list response into cached todo objects
    private void handleTodoList(Response resp, ResultCallback<List<TaskEntity>> callback) {
        if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<TaskEntity> todos = new ArrayList<>();
            // A missing "data" array yields an empty list that still goes to onCompleted.
            String[] ids = resp.getStringArray("data");
            if (ids != null) {
                for (String todoId : ids) {
                    TaskEntity todo = todoMap.get(todoId);
                    if (todo == null) {
                        String type = sdk.getProperty(binder.getBinderId(), todoId, "todo_type");
                        todo = TodoItemFactory.create(type);
                        todo.setId(todoId);
                        todo.setObjectId(binder.getBinderId());
                        todoMap.put(todoId, todo);
                    }
                    todos.add(todo);
                }
            }
            if (callback != null) {
                callback.onCompleted(todos);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Applies one pushed change set, classifying entries by their "operation" string. Any other
     * operation is skipped, and a non-success response is ignored without notice.
     */
    private void handleTodoChanges(Response response) {
        final Response.ResponseStatus status = response.getStatus();
        if (status == Response.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            List<TaskEntity> deltaTodos = null;
            List<TaskEntity> deltaUpdates = null;
            List<TaskEntity> deltaRemovals = null;
            List<ResponseData> todoDatas;
            if (data != null && (todoDatas = data.getDataList("todos")) != null) {
                for (ResponseData d : todoDatas) {
                    final String id = d.getString("id");
                    // Looked up for every entry, though only the ADD branch uses it.
                    final String type = sdk.getProperty(binder.getBinderId(), id, "todo_type");
                    final String op = d.getString("operation");
                    if ("ADD".equals(op)) {
                        TaskEntity todo = todoMap.get(id);
                        // An ADD for an id already cached reuses that object and still reports it
                        // as added.
                        if (todo == null) {
                            todo = TodoItemFactory.create(type);
                            todo.setId(id);
                            todo.setObjectId(binder.getBinderId());
                            todoMap.put(id, todo);
                        }
                        if (deltaTodos == null) {
                            deltaTodos = new ArrayList<>();
                        }
                        deltaTodos.add(todo);
                    } else if ("UPDATE".equals(op)) {
                        TaskEntity todo = todoMap.get(id);
                        if (todo != null) {
                            if (deltaUpdates == null) {
                                deltaUpdates = new ArrayList<>();
                            }
                            deltaUpdates.add(todo);
                        }
                    } else if ("DELETE".equals(op)) {
                        // Removing first means a repeated DELETE for the same id finds nothing and
                        // reports nothing.
                        TaskEntity todo = todoMap.remove(id);
                        if (todo != null) {
                            if (deltaRemovals == null) {
                                deltaRemovals = new ArrayList<>();
                            }
                            deltaRemovals.add(todo);
                        }
                    }
                }
            }

            // Batches go out in the fixed order added, updated, removed. Null or empty batches are
            // skipped.
            if (listener != null) {
                if (deltaTodos != null && !deltaTodos.isEmpty()) {
                    listener.onTodosAdded(deltaTodos);
                }
                if (deltaUpdates != null && !deltaUpdates.isEmpty()) {
                    listener.onTodosUpdated(deltaUpdates);
                }
                if (deltaRemovals != null && !deltaRemovals.isEmpty()) {
                    listener.onTodosRemoved(deltaRemovals);
                }
            }
        }
    }

    @Override
    public void init(Board binder, TodoListListener listener) {
        // Only logs a warning; a RecordingSettings binder is still accepted.
        if (binder instanceof RecordingSettings) {
            Log.w("BinderTodoListInteractor", "init: inner binder not support offline!");
        }

        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public void dispose() {
        unsubscribe();
        // Cleared after unsubscribing, so any change that still reaches handleTodoChanges goes
        // unreported.
        this.listener = null;
    }

    @Override
    public void loadTodos(final ResultCallback<List<TaskEntity>> callback) {
        // Drops any previous subscription, so one instance holds at most one at a time.
        unsubscribe();

        Request req = new Request("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        // The handler is registered under the new id before sdk.subscribe runs with a request
        // carrying that id. onResponse receives the initial list and onUpdate each later push.
        sdk.registerSubscription(subscriptionId, new SdkClient.ExtendedErrorCallback() {

            @Override
            public void onUpdate(Response response, String entityId) {
                handleTodoChanges(response);
            }

            @Override
            public void onResponse(Response resp, String errMsg) {
                handleTodoList(resp, callback);
            }

        });
        // The request id equals subscriptionId, which is the value unsubscribe later hands to
        // unsubscribe.
        req.setRequestId(subscriptionId);
        req.setObjectId(binder.getBinderId());
        req.setSubscribe(true);// true represents subscribe
        req.addArg("property", "todos");
        Log.i("BinderTodoListInteractor", "subscribe(), req={}", req);
        sdk.subscribe(req);
    }

    @Override
    public void createTodo3(
            String name, String note, List<String> mentionIds,
            int from, int to, boolean notify,
            final Callback<TodoItem> callback
    ) {
        // Throws before any request is sent when the name is null or empty.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        Request req = buildCreateTodoRequest(
                binder, name, note, mentionIds, from, to
        );

        Log.i("BinderTodoListInteractor", "createTodo(), req={}", req);
        // sendRequest returns a Response immediately and also calls the lambda later. Which of the
        // two reports success depends on notify.
        Response resp = sdk.sendRequest(req,
                (response, errorMessage) -> handleCreateResponse(
                        notify, callback, response, errorMessage)
        );
        // With notify true, success is reported from this returned response, and only when
        // isProcessed() is true. handleCreateResponse then reports only errors.
        if (resp.isProcessed() && notify) {
            notifyTodoCreated(resp, binder, callback);
        }

    }

    @Override
    public void retrieveAllTodos(final ResultCallback<List<TaskEntity>> callback) {
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getBinderId());
        req.addArg("property", "todos");
        Log.i("BinderTodoListInteractor", "retrieveAllTodoList(), req={}", req);
        sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String errorMessage) {
                handleTodoList(response, callback);

            }
        });
    }

    @Override
    @Deprecated
    public void createTodoLegacy(
            String name, String note,
            List<String> mentionIds,
            int from, int to,
            Callback<TodoItem> callback
    ) {
        // Equivalent to createTodo3 with notify set to true.
        createTodo3(name, note, mentionIds, from, to, true, callback);
    }

    private void handleCreateResponse(
            boolean notify,
            Callback<TodoItem> callback,
            Response response, String errorMessage
    ) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            if (!notify) {
                notifyTodoCreated(response, binder, callback);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Static, so it builds a request for any binder without an instance. A value of -1 for from or
     * to leaves the matching editor type out, and an empty note or mention list is omitted.
     * Example: name "X" with from -1 and to 2 sends name and completable_editor_type=2 only.
     */
    public static Request buildCreateTodoRequest(
            Board binder,
            String name, String note,
            List<String> mentionIds,
            int from, int to
    ) {
        Request req = new Request("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getBinderId());
        req.addArg("name", name);
        if (!TextUtils.isEmpty(note)) {
            req.addArg("note", note);
        }
        if (mentionIds != null && !mentionIds.isEmpty()) {
            req.addArg("mentioned_user_ids", mentionIds);
        }
        if (from != -1) {
            req.addArg("editable_editor_type", from);
        }
        if (to != -1) {
            req.addArg("completable_editor_type", to);
        }
        return req;
    }

    public static void notifyTodoCreated(
            final Response response, Board binder,
            Callback<TodoItem> callback
    ) {
        final ResponseData data = response.getData();
        TodoItem todo = null;
        if (data != null) {
            final String todoId = data.getString("todo_id");
            todo = new TodoItem();
            todo.setId(todoId);
            todo.setObjectId(binder.getBinderId());
        }
        if (callback != null) {
            callback.onCompleted(todo);
        }
    }
}
