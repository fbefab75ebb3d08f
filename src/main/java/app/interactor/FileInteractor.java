/*
 * Declares operations that create documents of several kinds in a folder, upload files from a path
 * or a Uri, delete documents, and set the board that later calls target. Each create or upload
 * call takes a shouldPost flag, a FileContent and a ResultCallback<Document2>, and several also
 * take a caller-chosen requestId. None of the default methods adds logic of its own. Each forwards
 * its arguments unchanged to one abstract method, so an implementation only has to supply the
 * abstract set and every alias follows it.
 */
package app.interactor;

import android.net.Uri;

import java.util.Map;

import app.chat.ChatInteractor;
import app.upload.ContentUploader;
import app.content.FileContent;
import app.protocol.Response;
import app.callbacks.DeferredGeotagBlock;
import app.model2.Document2;
import app.model2.Board;
import app.model2.Folder;

public interface FileInteractor {

    /**
     * A plain mutable pair of string ids. It has no constructor logic, so both fields start null.
     */
    public static class UploadInfo {
        public String uploadId;
        public String uploadFileId;
    }

    void addListener(ChatInteractor listener);

    void createVideoFile(Folder folder, String path, String name, long width, long height, String backgroundPath, String thumbnailPath, long duration, boolean shouldPost, FileContent content, ResultCallback<Document2> callback);

    /**
     * The create and upload methods that return Response also report through callback, so a
     * caller may get both.
     */
    Response createImageFile(String requestId, Folder folder, String path, String name, long width, long height, String thumbnailPath, String unmodifiedPath, boolean shouldPost, FileContent content, ResultCallback<Document2> callback);

    Response createLocationFile(String requestId, Folder folder, String path, String name, long width, long height, String previewPath, Map<String, String> customInfo, boolean shouldPost, FileContent content, ResultCallback<Document2> callback);

    /**
     * The only create method with an asyncCall flag. It takes a reference URL instead of a local
     * path and has no width or height.
     */
    Response createUrlFile(String requestId, Folder folder, String refUrl, String name, boolean shouldPost, FileContent content, boolean asyncCall, ResultCallback<Document2> callback);

    void createWebNote(Folder folder, String path, String name, int width, int height, String refUrl, boolean shouldPost, FileContent content, int editorType, ResultCallback<Document2> callback);

    void deleteFile(Document2 doc, ResultCallback<Void> resultCallback);

    /**
     * Keys a DeferredGeotagBlock by requestId, the same kind of caller-chosen id that the
     * Response-returning create and upload methods accept.
     */
    void putDeferredRequest(String requestId, DeferredGeotagBlock block);

    void release();

    void removeListener(UploadInfo feed);

    void setBinder(Board binder);

    void setDestinationBinder(Board binder, ContentUploader contentUploader);

    void createWhiteboardFile(Folder folder, int width, int height, String name, boolean shouldPost, FileContent content, ResultCallback<Document2> callback);

    Response uploadResourceFile(String requestId, Folder folder, String path, String name, boolean shouldPost, FileContent content, ResultCallback<Document2> callback);

    Response uploadUriFile(String requestId, Folder folder, Uri uri, String name, boolean shouldPost, FileContent content, ResultCallback<Document2> callback);

    /**
     * Alias of setBinder. An implementation that overrides setBinder changes this too, because the
     * default calls it.
     */
    default void setBoard(Board binder) {
        setBinder(binder);
    }

    /**
     * Whatever the name suggests, this forwards to createWhiteboardFile with every argument
     * unchanged, so no path or Uri takes part.
     */
    default void uploadFile(Folder folder, int width, int height, String name, boolean shouldPost, FileContent content,
                            ResultCallback<Document2> callback) {
        createWhiteboardFile(folder, width, height, name, shouldPost, content, callback);
    }

    /**
     * Alias of createImageFile. originalPath is passed in the unmodifiedPath position.
     */
    default Response createImageFile3(String requestId, Folder folder, String path, String name, long width, long height,
                                      String thumbnailPath, String originalPath, boolean shouldPost, FileContent content,
                                      ResultCallback<Document2> callback) {
        return createImageFile(requestId, folder, path, name, width, height, thumbnailPath, originalPath, shouldPost, content, callback);
    }

    /**
     * Alias of release.
     */
    default void cleanup() {
        release();
    }

    /**
     * setDestination and registerStatus both forward to setDestinationBinder with the same two
     * arguments, so they behave identically.
     */
    default void setDestination(Board board, ContentUploader contentUploader) {
        setDestinationBinder(board, contentUploader);
    }

    default void registerStatus(Board board, ContentUploader contentUploader) {
        setDestinationBinder(board, contentUploader);
    }

    /**
     * uploadFromUri, uploadFileFromUri and importFile all forward to uploadUriFile, so changing
     * that one method changes all three.
     */
    default Response uploadFromUri(String requestId, Folder folder, Uri uri, String name, boolean shouldPost,
                                   FileContent content, ResultCallback<Document2> callback) {
        return uploadUriFile(requestId, folder, uri, name, shouldPost, content, callback);
    }

    default Response uploadFileFromUri(String requestId, Folder folder, Uri uri, String name, boolean shouldPost,
                                       FileContent content, ResultCallback<Document2> callback) {
        return uploadUriFile(requestId, folder, uri, name, shouldPost, content, callback);
    }

    default Response importFile(String requestId, Folder folder, Uri uri, String name, boolean shouldPost,
                                FileContent content, ResultCallback<Document2> callback) {
        return uploadUriFile(requestId, folder, uri, name, shouldPost, content, callback);
    }

    /**
     * uploadFromPath, uploadFileFromPath and importFileByPath all forward to uploadResourceFile
     * with the same argument order.
     */
    default Response uploadFromPath(String requestId, Folder folder, String path, String name, boolean shouldPost,
                                    FileContent content, ResultCallback<Document2> callback) {
        return uploadResourceFile(requestId, folder, path, name, shouldPost, content, callback);
    }

    default Response uploadFileFromPath(String requestId, Folder folder, String path, String name, boolean shouldPost,
                                        FileContent content, ResultCallback<Document2> callback) {
        return uploadResourceFile(requestId, folder, path, name, shouldPost, content, callback);
    }

    default Response importFileByPath(String requestId, Folder folder, String path, String name, boolean shouldPost,
                                      FileContent content, ResultCallback<Document2> callback) {
        return uploadResourceFile(requestId, folder, path, name, shouldPost, content, callback);
    }

    /**
     * Same forwarding as createImageFile3. Both reach createImageFile with identical arguments.
     */
    default Response uploadImage(String requestId, Folder folder, String path, String name, long width, long height,
                                 String thumbnailPath, String originalPath, boolean shouldPost, FileContent content,
                                 ResultCallback<Document2> callback) {
        return createImageFile(requestId, folder, path, name, width, height, thumbnailPath, originalPath, shouldPost, content, callback);
    }
}
