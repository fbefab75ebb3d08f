/*
 * Declares the callback-based operations on a binder's files and folders: adding, uploading,
 * copying, moving, renaming, deleting, searching and listing, with results handed to a
 * ResultCallback. registerListeners ties a Board to the listener and observer interfaces nested
 * here. close is the matching teardown, and cleanup, release and reset all reach it. Many default
 * methods are only alternate names that forward unchanged to a declared method, so an
 * implementation need supply just the abstract ones.
 */
package app.interactor;

import android.annotation.SuppressLint;

import java.util.List;

import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Folder;
import app.model2.UserBinder;
import app.content.FileContent;
import app.upload.ContentUploader;

public interface BinderFolderService {

    void close();

    void addFiles(List<Document2> files, ResultCallback<Void> callback);

    void setListener(ContentUploader listener);

    void deleteFile(Document2 file, ResultCallback<Void> callback);

    void listFolders(ResultCallback<List<Binder2>> callback);

    void checkFolder(String folderId, Folder folder, ResultCallback<Boolean> callback);

    void listFiles(Folder folder, ResultCallback<List<Document2>> callback);

    void attachObserver(Document2 fileId, CommentEvents listener);

    void observeFolder(Folder folder, CommentEvents listener);

    void searchFiles(List<Document2> fileIds, String searchTerm, Folder folder, List<String> tags, boolean excludeHidden, boolean includeDeleted, List<FileContent> contentTypes, ResultCallback<List<Document2>> callback);

    void loadFolders(ResultCallback<List<Binder2>> callback);

    void setFolderLocked(Folder folder, boolean locked, ResultCallback<Void> callback);

    void createFolder(String folderName, Folder parentFolder, ResultCallback<Folder> callback);

    void moveFiles(List<Document2> items, UserBinder transaction, Folder folder, List<String> directories, ResultCallback<Void> callback);

    void registerListeners(Board binder, BinderFileFolderListener folderListener, FileFolderObserver observer);

    void listSubFolders(Folder folder, ResultCallback<List<Folder>> callback);

    void unregisterListeners(Board binder, boolean includePageLevel, BinderFileFolderListener folderListener, FileFolderObserver observer);

    void uploadFiles(List<BinderPage> pages, String folderId, Folder folder, ResultCallback<Void> callback);

    void renameFile(Document2 file, String newName, ResultCallback<Void> callback);

    void renameFolder(Folder folder, String newName, ResultCallback<Void> callback);

    void observeFiles(List<Document2> files, List<BinderPage> pages, CommentEvents listener);

    /** The share addresses (view, picture, download) of files or pages, reported to the listener: observeFiles. */
    default void fetchShareUrls(List<Document2> files, List<BinderPage> pages, CommentEvents listener) {
        observeFiles(files, pages, listener);
    }

    void copyFiles(List<Document2> items, UserBinder transaction, Folder folder, ResultCallback<List<Document2>> callback);

    /**
     * Adds folder create, update and delete events to the base file and folder listener.
     * BinderFileFolderCallbacks mirrors these three methods with log-only hooks.
     */
    // The names callers use beside the declared ones.

    default void init(Board binder, BinderFileFolderListener folderListener, FileFolderObserver observer) {
        // init, attach, open and setBinder all pass the same three arguments to registerListeners,
        // so any change to registerListeners affects every one of them.
        registerListeners(binder, folderListener, observer);
    }

    default void attach(Board binder, BinderFileFolderListener folderListener, FileFolderObserver observer) {
        registerListeners(binder, folderListener, observer);
    }

    default void open(Board binder, BinderFileFolderListener folderListener, FileFolderObserver observer) {
        registerListeners(binder, folderListener, observer);
    }

    default void setBinder(Board binder, BinderFileFolderListener folderListener, FileFolderObserver observer) {
        registerListeners(binder, folderListener, observer);
    }

    default void initialize(Board binder, BinderFileFolderListener folderListener) {
        // Passes a null observer, so registerListeners must accept null in that position when it
        // is reached through this name.
        registerListeners(binder, folderListener, null);
    }

    default void cleanup() {
        // cleanup, release and reset each end in close, so all teardown logic belongs in close.
        close();
    }

    default void release() {
        close();
    }

    default void reset() {
        close();
    }

    default void observeSubFiles(Folder folder, ResultCallback<List<Document2>> callback) {
        // observeSubFiles, fetchAttachments and createWhiteboardFile all return listFiles for the
        // given folder and do nothing else.
        listFiles(folder, callback);
    }

    default void fetchAttachments(Folder folder, ResultCallback<List<Document2>> callback) {
        listFiles(folder, callback);
    }

    default void observeSubFolders(Folder folder, ResultCallback<List<Folder>> callback) {
        // observeSubFolders and getFolders both return listSubFolders for the given folder.
        listSubFolders(folder, callback);
    }

    default void getFolders(Folder folder, ResultCallback<List<Folder>> callback) {
        listSubFolders(folder, callback);
    }

    default void observeSignatureFiles(ResultCallback<List<Binder2>> callback) {
        // observeSignatureFiles, fetchSignatureFiles, retrieveSignatureFiles, retrieveFiles and
        // loadESignObject each forward only the callback to listFolders, not to the separately
        // declared loadFolders.
        listFolders(callback);
    }

    default void fetchSignatureFiles(ResultCallback<List<Binder2>> callback) {
        listFolders(callback);
    }

    default void retrieveSignatureFiles(ResultCallback<List<Binder2>> callback) {
        listFolders(callback);
    }

    default void retrieveFiles(ResultCallback<List<Binder2>> callback) {
        listFolders(callback);
    }

    default void createWhiteboardFile(Folder folder, ResultCallback<List<Document2>> callback) {
        listFiles(folder, callback);
    }

    default void load(ResultCallback<List<Document2>> callback) {
        // Lists files with a null folder, so listFiles must accept a null folder when it is
        // reached through load.
        listFiles(null, callback);
    }

    default void loadESignObject(ResultCallback<List<Binder2>> callback) {
        listFolders(callback);
    }

    /**
     * Adds folder-level events to the base file events. Every method has an empty default, so
     * implementers override only the events they need.
     */
    public interface BinderFileFolderListener extends FileFolderBaseListener {

        @SuppressLint("LongLogTag")
        default void onFoldersCreated(List<Folder> list) {
        }

        @SuppressLint("LongLogTag")
        default void onFoldersUpdated(List<Folder> list) {
        }

        @SuppressLint("LongLogTag")
        default void onFoldersDeleted(List<Folder> list) {
        }
    }

    /**
     * Receives Binder2 lists, and all of its defaults are empty. Its onFilesCreated takes
     * List<Binder2>, while FileFolderBaseListener's takes List<Document2>. Both erase to the same
     * signature, so one class cannot implement both this and BinderFileFolderListener.
     */
    interface FileFolderObserver {

        default void onFilesCopied(List<Binder2> list) {
        }

        default void onListLoaded(List<?> list) {
        }

        default void onFilesUpdated(List<Binder2> list) {
        }

        default void onFilesDeleted(List<Binder2> list) {
        }

        default void onFilesCreated(List<Binder2> list) {
        }
    }

    /**
     * Page-level additions and removals carry BinderPage lists, and file changes carry Document2
     * lists. onRefresh carries nothing, and onFolderChanged carries a single Folder. All defaults
     * are empty.
     */
    public interface FileFolderBaseListener {
        default void onFilesCreated(List<Document2> list) {
        }

        default void onFilesAdded(List<BinderPage> list) {
        }

        default void onFilesRemoved(List<Document2> list) {
        }

        default void onFoldersAdded(List<BinderPage> list) {
        }

        default void onRefresh() {
        }

        default void onFilesChanged(List<Document2> list) {
        }

        default void onFolderChanged(Folder folder) {
        }

        default void onFoldersRemoved(List<BinderPage> list) {
        }

        default void onFilesLoaded(List<Document2> list) {
        }
    }
}
