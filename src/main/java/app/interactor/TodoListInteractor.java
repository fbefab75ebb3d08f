package app.interactor;

import java.util.List;

import app.model2.Board;
import app.model2.TaskEntity;
import app.model2.TodoItem;

/**
 * Define service interface to control the todo list
 * <p>
 */
public interface TodoListInteractor {

    /**
     * Init the interactor to handle binder todo list feature
     *
     * @param binder   The binder domain object
     * @param callback The callback when events arrive
     */
    void init(Board binder, TodoListListener callback);

    void dispose();

    /** ContentLibraryPresenter's name for dispose. */
    default void cleanup() {
        dispose();
    }

    /**
     * Sync the latest todo items of the binder
     *
     * @param callback The callback of the loading
     */
    void loadTodos(ResultCallback<List<TaskEntity>> callback);

    /** ContentLibraryPresenter's name for loadTodos, which subscribes the binder's todo list. */
    default void subscribe(ResultCallback<List<TaskEntity>> callback) {
        loadTodos(callback);
    }

    /**
     * Create an new Todo item under the binder
     *
     * @param name         The name of the todo
     * @param note         The note of the todo.
     * @param mentionIds   The IDs of members who are mentioned in the todo's note
     * @param from         The editable editor type, or -1 to leave it unset
     * @param to           The completable editor type, or -1 to leave it unset
     * @param notify       True to report the created todo from the immediate response of the request.
     * @param callback     The callback when creation finished
     */
    void createTodo3(
            String name, String note, List<String> mentionIds,
            int from, int to, boolean notify,
            Callback<TodoItem> callback
    );

    /**
     * Retrieve all the binder todo list
     *
     * @param callback The callback of the loading
     */
    void retrieveAllTodos(ResultCallback<List<TaskEntity>> callback);

    /**
     * Create an new Todo item under the binder
     *
     * @param name         The name of the todo
     * @param note         The note of the todo.
     * @param mentionIds   The IDs of members who are mentioned in the todo's note
     * @param from         The editable editor type, or -1 to leave it unset
     * @param to           The completable editor type, or -1 to leave it unset
     * @param callback     The callback when creation finished
     */
    void createTodoLegacy(
            String name, String note, List<String> mentionIds,
            int from, int to,
            Callback<TodoItem> callback
    );

    /**
     * Define callback interface when todo item changes under the binder
     */
    interface TodoListListener {

        void onTodosAdded(List<TaskEntity> todos);

        void onTodosUpdated(List<TaskEntity> todos);

        void onTodosRemoved(List<TaskEntity> todos);
    }
}
