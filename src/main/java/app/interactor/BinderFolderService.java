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

/**
 * File and folder operations on a binder. Outcomes come back through ResultCallback, and change
 * events through the nested listener interfaces.
 */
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

    /**
     * Registers listeners for one binder. unregisterListeners takes the same binder and listener
     * objects in order to remove them.
     */
    void registerListeners(Board binder, BinderFileFolderListener folderListener, FileFolderObserver observer);

    void listSubFolders(Folder folder, ResultCallback<List<Folder>> callback);

    void unregisterListeners(Board binder, boolean includePageLevel, BinderFileFolderListener folderListener, FileFolderObserver observer);

    void uploadFiles(List<BinderPage> files, String folderId, Folder folder, ResultCallback<Void> callback);

    void renameFile(Document2 file, String newName, ResultCallback<Void> callback);

    void renameFolder(Folder folder, String newName, ResultCallback<Void> callback);

    void observeFiles(List<Document2> files, List<BinderPage> pages, CommentEvents listener);

    void copyFiles(List<Document2> files, UserBinder transaction, Folder folder, ResultCallback<List<Document2>> callback);

    /**
     * Adds folder create, update and delete events to the base file and folder listener.
     * BinderFileFolderCallbacks mirrors these three methods with log-only hooks.
     */
    public interface BinderFileFolderListener extends FileFolderBaseListener {

        @SuppressLint("LongLogTag")
        void onFoldersCreated(List<Folder> list);

        @SuppressLint("LongLogTag")
        void onFoldersUpdated(List<Folder> list);

        @SuppressLint("LongLogTag")
        void onFoldersDeleted(List<Folder> list);
    }

    /**
     * Declared without a modifier, yet a member interface of an interface is implicitly public and
     * static. It is therefore as visible as the interfaces next to it.
     */
    interface FileFolderObserver {

        void onFilesCopied(List<Binder2> list);

        void onFilesUpdated(List<Binder2> list);

        void onFilesDeleted(List<Binder2> list);
    }

    public interface FileFolderBaseListener {

        void onFilesAdded(List<BinderPage> list);

        void onFilesRemoved(List<Document2> list);

        void onFoldersAdded(List<BinderPage> list);

        void onRefresh();

        void onFilesChanged(List<Document2> list);

        void onFolderChanged(Folder folder);

        void onFoldersRemoved(List<BinderPage> list);

        void onFilesLoaded(List<Document2> list);
    }
}
