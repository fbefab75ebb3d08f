package app.callbacks;

import java.util.ArrayList;
import java.util.List;

import app.client.SdkClient;
import app.interactor.AppSession;
import app.interactor.ResultCallback;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.GroupMember;
import app.model2.TodoItem;
import app.model2.UserBinder;
import app.protocol.Response;
import app.protocol.ResponseData;

/**
 * Adapters from a ResultCallback to the client's response callback: SUCCESS gives onSuccess (with
 * the value pulled from the response), ERROR gives onError(code, message), PENDING is passed over.
 * A null ResultCallback is allowed.
 */
public final class ApiCallbacks {

    private ApiCallbacks() {
    }

    public interface Value<T> {
        T of(ResponseData data);
    }

    public static <T> SdkClient.ErrorCallback adapt(final ResultCallback<T> callback, final Value<T> value) {
        return (response, requestId) -> {
            if (callback == null || response.isPending()) {
                return;
            }
            if (response.isSuccess()) {
                callback.onSuccess(value.of(response.getData()));
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        };
    }

    /** Success carries no value. */
    public static <T> SdkClient.ErrorCallback wrap(ResultCallback<T> callback) {
        return adapt(callback, data -> null);
    }

    public static SdkClient.ErrorCallback voidCallback(ResultCallback<Void> callback) {
        return wrap(callback);
    }

    public static <T> SdkClient.ErrorCallback createCallback(ResultCallback<T> callback) {
        return wrap(callback);
    }

    /** The value of the one property read (e.g. the local path of a downloaded resource). */
    public static SdkClient.ErrorCallback stringCallback(ResultCallback<String> callback) {
        return adapt(callback, data -> {
            ResponseData properties = data.getObject("properties");
            if (properties != null && properties.toJson().keys().hasNext()) {
                return properties.getString(properties.toJson().keys().next());
            }
            return null;
        });
    }

    /** The first org member found (SEARCH_ORG_MEMBER), or null if none. */
    /** The first member found; none found is the lookup's error (404), as its callers take "not registered". */
    public static SdkClient.ErrorCallback fromResultCallback(ResultCallback<GroupMember> callback) {
        SdkClient.ErrorCallback found = adapt(callback, data -> new GroupMember(AppSession.getInstance().getOrgId(),
                data.getList("group_users").get(0).getId()));
        return (response, requestId) -> {
            if (callback != null && response.isSuccess() && response.getData().getList("group_users").isEmpty()) {
                callback.onError(404, "no such member");
            } else {
                found.onResponse(response, requestId);
            }
        };
    }

    /** The user's boards listed (userboard items of the signed-in user). */
    public static SdkClient.ErrorCallback toSdkCallback(ResultCallback<List<UserBinder>> callback) {
        return adapt(callback, data -> {
            String user = SdkClient.getInstance().getUserObjectId();
            List<UserBinder> binders = new ArrayList<>();
            for (ResponseData board : data.getList("boards")) {
                binders.add(new UserBinder(user, board.getId()));
            }
            return binders;
        });
    }

    /** The boards listed, each as the board object. */
    public static SdkClient.ErrorCallback fromBinderListCallback(ResultCallback<List<Binder2>> callback) {
        return adapt(callback, data -> {
            List<Binder2> binders = new ArrayList<>();
            for (ResponseData board : data.getList("boards")) {
                Binder2 binder = new Binder2();
                binder.setObjectId(board.getString("board_id"));
                binders.add(binder);
            }
            return binders;
        });
    }

    /** The board answered (its object id under "board_id"). */
    public static SdkClient.ErrorCallback boardCallback(ResultCallback<Board> callback) {
        return adapt(callback, data -> new Board(data.getString("board_id")));
    }

    /** The to-do created in the board. */
    public static SdkClient.ErrorCallback todoCallback(Board board, ResultCallback<TodoItem> callback) {
        return adapt(callback, data -> {
            TodoItem todo = new TodoItem();
            todo.setObjectId(board.getObjectId());
            todo.setItemId(data.getString("todo_id"));
            return todo;
        });
    }
}
