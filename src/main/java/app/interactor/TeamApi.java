package app.interactor;

import java.util.List;

import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Folder;
import app.model2.Binder2;
import app.model2.TodoItem;

public interface TeamApi {

    void onDestroy();

    void subscribePages(Binder2 pdf, ResultCallback<List<BinderPage>> callback);

    @Deprecated
    void createTodo2(String title, List<String> assignedUserIds, ResultCallback<TodoItem> callback);

    void fetchPages(Folder folder, ResultCallback<List<BaseObject>> callback);

    void setup(Board board, BinderFolderService.FileFolderBaseListener listener);

    void setNotificationsEnabled(boolean enabled, ResultCallback<Void> callback);

    /**
     * Forwards to the deprecated createTodo2, so an implementation only has to supply createTodo2
     * while callers can use createTodo.
     */
    default void createTodo(String title, List<String> assignedUserIds, ResultCallback<TodoItem> callback) {
        createTodo2(title, assignedUserIds, callback);
    }
}
