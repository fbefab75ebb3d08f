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
     * A plain holder of a file name and MIME type; removeListener takes one.
     */
    public static class UploadInfo {
        public String uploadId;
        public String uploadFileId;
    }

    void addListener(ChatInteractor chatInteractor);

    void createVideoFile(Folder folder, String mimeType, String originClipDocumentId, long startTime, long endTime, String thumbnail, String format, long duration, boolean uploadToUd, FileContent fileContent, ResultCallback<Document2> resultCallback);

    /**
     * The create and upload methods that return Response also report through resultCallback, so a
     * caller may get both.
     */
    Response createImageFile(String id, Folder board, String originImageUrl, String mimeType, long size, long duration, String thumbnail, String format, boolean uploadToUd, FileContent fileContent, ResultCallback<Document2> resultCallback);

    Response createLocationFile(String canWatch, Folder id, String binder, String source, long note, long format, String latitude, Map<String, String> duration, boolean uploadToUd, FileContent fileContent, ResultCallback<Document2> resultCallback);

    Response createUrlFile(String canWatch, Folder id, String binder, String source, boolean uploadToUd, FileContent fileContent, boolean z, ResultCallback<Document2> resultCallback);

    void createWebNote(Folder folder, String str, String originImageUrl, int i, int canPlay, String duration, boolean uploadToUd, FileContent fileContent, int z, ResultCallback<Document2> resultCallback);

    void deleteFile(Document2 object, ResultCallback<Void> resultCallback);

    /**
     * Stores a block under an id, for use later.
     */
    void putDeferredRequest(String id, DeferredGeotagBlock block);

    void release();

    void removeListener(UploadInfo uploadInfo);

    /**
     * setDestinationBinder also takes a ContentUploader, whereas setBinder takes only the board.
     */
    void setBinder(Board binder);

    void setDestinationBinder(Board binder, ContentUploader contentUploader);

    void createWhiteboardFile(Folder folder, int range, int location, String fileName, boolean uploadToUd, FileContent fileContent, ResultCallback<Document2> resultCallback);

    Response uploadResourceFile(String canWatch, Folder id, String binder, String source, boolean uploadToUd, FileContent fileContent, ResultCallback<Document2> resultCallback);

    Response uploadUriFile(String url, Folder id, Uri binder, String originImageUrl, boolean uploadToUd, FileContent fileContent, ResultCallback<Document2> resultCallback);

    default void setBoard(Board binder) {
        setBinder(binder);
    }

    default void uploadFile(Folder folder, int width, int height, String name, boolean shouldPost, FileContent content,
                            ResultCallback<Document2> callback) {
        createWhiteboardFile(folder, width, height, name, shouldPost, content, callback);
    }

    default Response createImageFile3(String requestId, Folder folder, String path, String name, long width, long height,
                                      String thumbnailPath, String originalPath, boolean shouldPost, FileContent content,
                                      ResultCallback<Document2> callback) {
        return createImageFile(requestId, folder, path, name, width, height, thumbnailPath, originalPath, shouldPost, content, callback);
    }

    default void cleanup() {
        release();
    }

    default void setDestination(Board board, ContentUploader contentUploader) {
        setDestinationBinder(board, contentUploader);
    }

    default void registerStatus(Board board, ContentUploader contentUploader) {
        setDestinationBinder(board, contentUploader);
    }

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

    default Response uploadImage(String requestId, Folder folder, String path, String name, long width, long height,
                                 String thumbnailPath, String originalPath, boolean shouldPost, FileContent content,
                                 ResultCallback<Document2> callback) {
        return createImageFile(requestId, folder, path, name, width, height, thumbnailPath, originalPath, shouldPost, content, callback);
    }
}
