/*
 * Keeps one board's files and folders in step with the server through the SDK client.
 * registerListeners binds a board id and opens subscriptions: file pushes are sorted into created,
 * changed and removed files for the folder listener, and signature pushes go to the file observer.
 * Every other operation builds a request on that board id with newRequest and sends it through
 * send, which maps the response data to the callback's type. File objects are cached per item id
 * in fileOf, so listings and pushes hand out the same Document2 instances; close drops the
 * subscriptions and listeners but keeps that cache.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Collections;
import java.util.UUID;

import app.client.SdkClient;
import app.content.FileContent;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Folder;
import app.model2.UserBinder;
import app.protocol.Request;
import app.callbacks.ApiCallbacks;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.upload.ContentUploader;
import core.AppContext;

/**
 * The files and folders of one board: registerListeners (init, attach...) binds the board and
 * subscribes its "files" list, whose changes reach the folder listener; the other operations are
 * requests on the board's files and folders.
 */
public class AttachmentManagerImpl implements BinderFolderService {
    private static final String TAG = "AttachmentManagerImpl";

    private final SdkClient sdk = AppContext.getSdkClient();
    /**
     * Maps item id to Document2; fileOf fills it, and only DELETE pushes remove entries.
     */
    private final Map<String, Document2> files = new HashMap<>();
    /**
     * Comment listeners keyed by file, page or folder id; a second registration under the same id
     * replaces the first, and close clears them all.
     */
    private final Map<String, CommentEvents> observers = new HashMap<>();
    /**
     * The board object id that every request targets; it is null after registering with a null
     * board, and requests made then carry that null.
     */
    private String boardId;
    private BinderFileFolderListener folderListener;
    private FileFolderObserver fileObserver;
    private String signaturesSubscriptionId;
    private ContentUploader uploader;
    private String filesSubscriptionId;

    /**
     * Every request gets a fresh random request id and the current boardId, so calls made before
     * registerListeners carry no board id.
     */
    private Request newRequest(String type) {
        Request req = new Request(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId);
        return req;
    }

    private static boolean isPending(Response response) {
        return response.getStatus() == Response.ResponseStatus.PENDING;
    }

    /**
     * Hands the callback and mapper to ApiCallbacks.adapt, and its result serves as the SDK
     * response handler; the mapper builds the success value from the response data.
     */
    private <T> void send(Request req, ResultCallback<T> callback, ApiCallbacks.Value<T> mapper) {
        Log.d(TAG, "send: req={}", req);
        sdk.sendRequest(req, ApiCallbacks.adapt(callback, mapper));
    }

    private void sendVoid(Request req, ResultCallback<Void> callback) {
        // Success carries null, for operations whose answer has no content.
        send(req, callback, data -> null);
    }

    private Document2 fileOf(String id) {
        // One Document2 per item id: the first lookup creates it with the current board id, and
        // later ones return the same instance. For example, listing "f1" and then a push that
        // updates "f1" both yield the object made on the first call.
        Document2 file = files.get(id);
        if (file == null) {
            file = new Document2();
            file.setObjectId(boardId);
            file.setItemId(id);
            files.put(id, file);
        }
        return file;
    }

    private interface ItemMaker<T> {
        T make(String itemId);
    }

    private static <T> List<T> itemsOf(ResponseData data, String property, ItemMaker<T> maker) {
        List<T> items = new ArrayList<>();
        // Null data or a missing list gives an empty list; entries without an id are skipped, so
        // the result can be shorter than the server's list.
        List<ResponseData> list = data == null ? null : data.getList(property);
        if (list != null) {
            for (ResponseData item : list) {
                String id = item.getString("id");
                if (!TextUtils.isEmpty(id)) {
                    items.add(maker.make(id));
                }
            }
        }
        return items;
    }

    /**
     * A RETRIEVE_LIST request for one board property; a given folder narrows it through the item
     * id, and without one the request has no item id.
     */
    private Request listRequest(String property, Folder folder) {
        Request req = newRequest("RETRIEVE_LIST");
        req.addParam("property", property);
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        return req;
    }

    /**
     * Returns the ids in list order; a null list gives an empty result, and the elements must be
     * non-null.
     */
    private static List<String> idsOf(List<? extends BaseObject> items) {
        List<String> ids = new ArrayList<>();
        if (items != null) {
            for (BaseObject item : items) {
                ids.add(item.getId());
            }
        }
        return ids;
    }

    // ---- binding ----

    /**
     * Binds binder and subscribes its files; the first answer is reported as loaded, later pushes
     * as changed or removed files.
     */
    @Override
    public void registerListeners(Board binder, BinderFileFolderListener folderListener, FileFolderObserver observer) {
        // close runs first, so a second registration drops the previous board's subscriptions and
        // listeners before the new ones are set.
        close();
        this.boardId = binder == null ? null : binder.getObjectId();
        this.folderListener = folderListener;
        this.fileObserver = observer;
        // Without a board id nothing is subscribed, but the listener and observer fields stay set.
        if (TextUtils.isEmpty(boardId)) {
            return;
        }
        filesSubscriptionId = UUID.randomUUID().toString();
        // The handler is registered under the subscription id before subscribe is sent, so answers
        // to that id have a handler to reach.
        sdk.registerSubscription(filesSubscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                if (!response.isSuccess() || response.getData() == null) {
                    return;
                }
                List<ResponseData> items = response.getData().getList("files");
                if (items == null) {
                    return;
                }
                List<Document2> created = new ArrayList<>();
                List<Document2> changed = new ArrayList<>();
                List<Document2> removed = new ArrayList<>();
                for (ResponseData item : items) {
                    String id = item.getString("id");
                    String operation = item.getString("operation");
                    // Each item is sorted by its operation. DELETE removes the cached file and
                    // reports it only if it was cached, ADD reports it as created, and any other
                    // or missing operation counts as a change. For example, [ADD a, UPDATE b,
                    // DELETE c (not cached)] gives created [a], changed [b] and removed [].
                    if ("DELETE".equals(operation)) {
                        Document2 file = files.remove(id);
                        if (file != null) removed.add(file);
                    } else if ("ADD".equals(operation)) {
                        created.add(fileOf(id));
                    } else {
                        changed.add(fileOf(id));
                    }
                }
                // The field is read here, not the registration argument, so pushes arriving after
                // close has nulled it are dropped. Each non-empty group is one call, made in the
                // order created, then changed, then removed.
                if (AttachmentManagerImpl.this.folderListener != null) {
                    if (!created.isEmpty()) AttachmentManagerImpl.this.folderListener.onFilesCreated(created);
                    if (!changed.isEmpty()) AttachmentManagerImpl.this.folderListener.onFilesChanged(changed);
                    if (!removed.isEmpty()) AttachmentManagerImpl.this.folderListener.onFilesRemoved(removed);
                }
            }

            @Override
            public void onResponse(Response response, String requestId) {
                // Only a successful, non-pending answer counts as the initial listing; it fills
                // the cache and goes to onFilesLoaded.
                if (isPending(response) || !response.isSuccess()) {
                    return;
                }
                List<Document2> loaded = itemsOf(response.getData(), "files", AttachmentManagerImpl.this::fileOf);
                if (AttachmentManagerImpl.this.folderListener != null) {
                    AttachmentManagerImpl.this.folderListener.onFilesLoaded(loaded);
                }
            }
        });
        Request req = listRequest("files", null);
        // The list request reuses the subscription id as its request id, which ties its answers to
        // the handler registered above.
        req.setRequestId(filesSubscriptionId);
        req.setSubscribe(true);
        sdk.subscribe(req);
        if (observer != null) {
            // the observer hears of the board's sign files: changed (onFilesUpdated) and removed (onFilesDeleted)
            signaturesSubscriptionId = UUID.randomUUID().toString();
            sdk.registerSubscription(signaturesSubscriptionId, new SdkClient.ExtendedErrorCallback() {
                @Override
                public void onUpdate(Response response, String requestId) {
                    FileFolderObserver listener = AttachmentManagerImpl.this.fileObserver;
                    // A failed push, a push without a signatures list, or any push after close has
                    // nulled the observer is ignored.
                    List<ResponseData> items = response.isSuccess() && response.getData() != null ? response.getData().getList("signatures") : null;
                    if (listener == null || items == null) {
                        return;
                    }
                    for (ResponseData item : items) {
                        // Each pushed item becomes a new Binder2, not a cached one as files are,
                        // and is reported alone in a singleton list; operations other than DELETE
                        // and UPDATE are passed over.
                        Binder2 file = new Binder2();
                        file.setObjectId(boardId);
                        file.setItemId(item.getString("id"));
                        if ("DELETE".equals(item.getString("operation"))) {
                            listener.onFilesDeleted(Collections.singletonList(file));
                        } else if ("UPDATE".equals(item.getString("operation"))) {
                            listener.onFilesUpdated(Collections.singletonList(file));
                        }
                    }
                }

                @Override
                public void onResponse(Response response, String requestId) {
                }
            });
            Request signatures = listRequest("signatures", null);
            signatures.setRequestId(signaturesSubscriptionId);
            signatures.setSubscribe(true);
            sdk.subscribe(signatures);
        }
    }

    @Override
    public void unregisterListeners(Board binder, boolean includePageLevel, BinderFileFolderListener folderListener,
                                    FileFolderObserver observer) {
        // The arguments are not consulted: everything registered is dropped, whichever board or
        // listeners are passed.
        close();
    }

    @Override
    public void close() {
        // The ids are nulled after unsubscribing, so a repeated close sends nothing; the files
        // cache is kept.
        if (filesSubscriptionId != null) {
            sdk.unsubscribe(filesSubscriptionId);
            filesSubscriptionId = null;
        }
        if (signaturesSubscriptionId != null) {
            sdk.unsubscribe(signaturesSubscriptionId);
            signaturesSubscriptionId = null;
        }
        folderListener = null;
        fileObserver = null;
        observers.clear();
    }

    @Override
    public void setListener(ContentUploader listener) {
        uploader = listener;
    }

    @Override
    public void attachObserver(Document2 file, CommentEvents listener) {
        observers.put(file.getId(), listener);
    }

    @Override
    public void observeFolder(Folder folder, CommentEvents listener) {
        // A null folder registers under the empty-string key.
        observers.put(folder == null ? "" : folder.getId(), listener);
    }

    @Override
    public void observeFiles(List<Document2> files, List<BinderPage> pages, CommentEvents listener) {
        if (files != null) {
            for (Document2 file : files) {
                observers.put(file.getId(), listener);
            }
        }
        if (pages != null) {
            for (BinderPage page : pages) {
                observers.put(page.getId(), listener);
            }
        }
    }

    // ---- listing ----

    /** The folder whose files were listed last (null before any listing). */
    private Folder loadedFolder;

    public Folder getLoadedFolder() {
        return loadedFolder;
    }

    @Override
    public void listFiles(Folder folder, ResultCallback<List<Document2>> callback) {
        // The folder is recorded before the request is sent, so it changes even when the listing
        // then fails.
        loadedFolder = folder;
        send(listRequest("files", folder), callback, data -> itemsOf(data, "files", this::fileOf));
    }

    @Override
    public void listSubFolders(Folder folder, ResultCallback<List<Folder>> callback) {
        // Subfolders are new Folder objects on each listing and are not cached.
        send(listRequest("folders", folder), callback, data -> itemsOf(data, "folders", id -> {
            Folder sub = new Folder();
            sub.setObjectId(boardId);
            sub.setItemId(id);
            return sub;
        }));
    }

    /**
     * The board's signature files.
     */
    @Override
    public void listFolders(ResultCallback<List<Binder2>> callback) {
        send(listRequest("signatures", null), callback, data -> itemsOf(data, "signatures", id -> {
            Binder2 file = new Binder2();
            file.setObjectId(boardId);
            file.setItemId(id);
            return file;
        }));
    }

    @Override
    public void loadFolders(ResultCallback<List<Binder2>> callback) {
        listFolders(callback);
    }

    @Override
    public void checkFolder(String folderId, Folder folder, ResultCallback<Boolean> callback) {
        listSubFolders(folder, new ResultCallback<List<Folder>>() {
            @Override
            public void onSuccess(List<Folder> folders) {
                boolean found = false;
                // A null folderId never matches, and the whole list is scanned even after a hit.
                for (Folder sub : folders) {
                    if (sub.getId() != null && sub.getId().equals(folderId)) found = true;
                }
                if (callback != null) callback.onSuccess(found);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    /**
     * The files of folder (or of fileIds when given) whose name contains searchTerm.
     */
    @Override
    public void searchFiles(List<Document2> fileIds, String searchTerm, Folder folder, List<String> tags,
                            boolean excludeHidden, boolean includeDeleted, List<FileContent> contentTypes,
                            ResultCallback<List<Document2>> callback) {
        listFiles(folder, new ResultCallback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> all) {
                // Filtering happens here on a full listing of folder, which also records it as
                // loadedFolder. Files are first limited to the given ids when fileIds is
                // non-empty, then kept only if the name contains searchTerm, ignoring case. For
                // example, "rep" keeps "Report.pdf" and drops "notes.txt". tags, excludeHidden,
                // includeDeleted and contentTypes are neither sent nor checked.
                List<String> wanted = fileIds == null || fileIds.isEmpty() ? null : idsOf(fileIds);
                List<Document2> found = new ArrayList<>();
                for (Document2 file : all) {
                    String name = file.getString("name");
                    if ((wanted == null || wanted.contains(file.getId()))
                            && (TextUtils.isEmpty(searchTerm) || name.toLowerCase().contains(searchTerm.toLowerCase()))) {
                        found.add(file);
                    }
                }
                if (callback != null) callback.onSuccess(found);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    // ---- changes ----

    @Override
    public void createFolder(String folderName, Folder parentFolder, ResultCallback<Folder> callback) {
        Request req = newRequest("CREATE_FOLDER");
        if (parentFolder != null) {
            req.setItemId(parentFolder.getId());
        }
        req.addParam("name", folderName);
        send(req, callback, data -> {
            Folder folder = new Folder();
            folder.setObjectId(boardId);
            // The new folder's item id comes from the response's id; the name is not stored on the
            // folder.
            folder.setItemId(data.getString("id"));
            return folder;
        });
    }

    @Override
    public void renameFolder(Folder folder, String newName, ResultCallback<Void> callback) {
        Request req = newRequest("UPDATE_FOLDER");
        req.setItemId(folder.getId());
        req.addParam("name", newName);
        sendVoid(req, callback);
    }

    @Override
    public void setFolderLocked(Folder folder, boolean locked, ResultCallback<Void> callback) {
        Request req = newRequest("UPDATE_FOLDER");
        req.setItemId(folder.getId());
        req.addParam("is_locked", locked);
        sendVoid(req, callback);
    }

    @Override
    public void renameFile(Document2 file, String newName, ResultCallback<Void> callback) {
        Request req = newRequest("UPDATE_FILE");
        req.setItemId(file.getId());
        req.addParam("name", newName);
        sendVoid(req, callback);
    }

    @Override
    public void deleteFile(Document2 file, ResultCallback<Void> callback) {
        Request req = newRequest("DELETE_FILE");
        req.setItemId(file.getId());
        sendVoid(req, callback);
    }

    @Override
    public void addFiles(List<Document2> files, ResultCallback<Void> callback) {
        // Its callers (PagerPresenter.deleteFile, BaseChatPresenter.deleteFile3) delete the files with it.
        Request req = newRequest("DELETE_FILE");
        // The ids travel as a files list on one request rather than as an item id, so one call
        // covers many files.
        req.addParam("files", idsOf(files));
        sendVoid(req, callback);
    }

    @Override
    public void uploadFiles(List<BinderPage> pages, String folderId, Folder folder, ResultCallback<Void> callback) {
        Request req = newRequest("CREATE_FILE");
        // A given folder's id takes precedence over the folderId string.
        req.setFolderId(folder != null ? folder.getId() : folderId);
        req.addParam("page_ids", idsOf(pages));
        sendVoid(req, callback);
    }

    @Override
    public void moveFiles(List<Document2> items, UserBinder transaction, Folder folder, List<String> directories,
                          ResultCallback<Void> callback) {
        // Only the file ids and the target folder are sent; transaction and directories do not
        // enter the request.
        Request req = newRequest("MOVE_FILE");
        req.addParam("file_ids", idsOf(items));
        if (folder != null) {
            req.setFolderId(folder.getId());
        }
        sendVoid(req, callback);
    }

    @Override
    public void copyFiles(List<Document2> items, UserBinder transaction, Folder folder,
                          ResultCallback<List<Document2>> callback) {
        Request req = newRequest("COPY_FILE");
        req.addParam("file_ids", idsOf(items));
        if (transaction != null) {
            req.addParam("to_board_id", transaction.getBoardId());
        }
        if (folder != null) {
            req.setFolderId(folder.getId());
        }
        send(req, callback, data -> {
            // Each copy is given the target board id, which is the transaction's board when one is
            // given and this board otherwise; copies are not added to the files cache.
            String target = transaction == null ? boardId : transaction.getBoardId();
            List<Document2> copies = new ArrayList<>();
            for (String id : data.getStringList("file_ids")) {
                Document2 copy = new Document2();
                copy.setObjectId(target);
                copy.setItemId(id);
                copies.add(copy);
            }
            return copies;
        });
    }
}
