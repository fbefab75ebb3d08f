package app.interactor;

import app.workspace.FolderModel;
import app.workspace.SignFolderModel;
import app.workspace.TxnFolderModel;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.callbacks.ApiCallbacks;
import core.AppContext;
import app.client.SdkClient;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Folder;
import app.model2.SignFolder;
import app.model2.TodoItem;
import app.model2.TxnFolder;
import app.protocol.Request;
import app.util.StringUtils;

public class PageViewInteractorImpl implements TeamApi {

    private FolderModel subscription;
    private SdkClient requestManager = AppContext.getSdkClient();
    private String requestId;

    private Map<String, BinderPage> pages = new HashMap<>();
    private Board entity;
    private BinderFolderService.FileFolderBaseListener listener;

    /**
     * Unsubscribes the stored request id only when it is non-empty, then clears it so a second
     * call does nothing.
     */
    private void cancelPending() {
        if (!StringUtils.isEmpty(requestId)) {
            requestManager.unsubscribe(requestId);
            requestId = null;
        }
    }

    @Override
    public void onDestroy() {
        // Guards against onDestroy running before any subscribePages or fetchPages call created a
        // model.
        if (subscription != null) {
            subscription.reset();
        }
        cancelPending();
    }

    @Override
    public void subscribePages(Binder2 pdf, ResultCallback<List<BinderPage>> resultCallback) {
        // A null file logs a warning and returns without calling resultCallback, so the caller
        // gets no result at all.
        if (pdf == null) {
            Log.w("PageViewInteractor", "subscribePages: no signature file");
            return;
        }
        subscription = new SignFolderModel(entity);
        subscription.listFolders(new SignFolder(pdf), resultCallback);
    }

    @Override
    public void fetchPages(Folder folder, ResultCallback<List<BaseObject>> callback) {
        // TxnFolder instances get a TxnFolderModel and every other folder a plain FolderModel;
        // both receive the board and listener stored by setup.
        if(folder instanceof TxnFolder){
            subscription = new TxnFolderModel(entity, listener);
            subscription.subscribeFiles2(folder, callback);
        } else {
            subscription = new FolderModel(entity, listener);
            subscription.subscribeFiles2(folder, callback);
        }
    }

    @Override
    public void setup(Board entity, BinderFolderService.FileFolderBaseListener listener) {
        this.entity = entity;
        this.listener = listener;
    }


    @Override
    public void createTodo2(String title, List<String> assignedUserIds, ResultCallback<TodoItem> callback) {
        // Passing -1 for both editor types means neither editor argument is added to the request.
        createTodoWithOptions(title, assignedUserIds, -1, -1, callback);
    }

    @Override
    public void setNotificationsEnabled(boolean enable, final ResultCallback<Void> callback) {
        Request req = new Request("SET_LOCAL_MODE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getObjectId());
        // The enable flag is sent as is_local_mode on the board's object id.
        req.addArg("is_local_mode", enable);
        Log.i("PageViewInteractor", "setLocalMode(), req={}", req);
        requestManager.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }


    public void createTodoWithOptions(String name, List<String> assignedUserIds, int editableEditorType,
                                      int completableEditorType, final ResultCallback<TodoItem> callback) {
        // A null or empty title throws IllegalArgumentException before any request is built.
        if (TextUtils.isEmpty(name))
            throw new IllegalArgumentException("<title> must not be empty");

        Request req = new Request("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getObjectId());
        req.addArg("name", name);

        // Null and empty lists are treated alike: mentioned_user_ids is added only when at least
        // one id is given.
        if (assignedUserIds != null && !assignedUserIds.isEmpty()) {
            req.addArg("mentioned_user_ids", assignedUserIds);
        }

        // -1 marks an omitted editor type. For example, ("Review", null, 2, -1, cb) sends only
        // name="Review" and editable_editor_type=2.
        if (editableEditorType != -1) {
            req.addArg("editable_editor_type", editableEditorType);
        }
        if (completableEditorType != -1) {
            req.addArg("completable_editor_type", completableEditorType);
        }
        Log.i("PageViewInteractor", "createTodo(), req={}", req);
        requestManager.sendRequest(req, ApiCallbacks.todoCallback(entity, callback));
    }
}
