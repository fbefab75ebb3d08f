package app.interactor;

import java.util.List;

import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Folder;
import app.model2.PageContainer;
import app.model2.TodoItem;

/**
 * Board, folder and page operations; results arrive through callbacks or a listener, never through
 * return values.
 */
public interface TeamApi {

    void cleanup();

    void fetchPages(PageContainer container, ResultCallback<List<BinderPage>> callback);

    @Deprecated
    void fetchTodoItems(String id, List<String> ids, ResultCallback<TodoItem> callback);

    void fetchFolderContents(Folder folder, ResultCallback<List<BaseObject>> callback);

    void observeBoard(Board board, BinderFolderService.FileFolderBaseListener listener);

    void setNotificationsEnabled(boolean enabled, ResultCallback<Void> callback);
}
