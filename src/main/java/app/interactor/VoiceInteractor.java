package app.interactor;

import android.net.Uri;

import app.content.FileContent;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Folder;
import app.protocol.Response;
import app.upload.ContentUploader;

/**
 * Uploads files (by local path or by URI) into a board's folder, as InteractorFactory hands it out,
 * under the names its callers use.
 */
public interface VoiceInteractor extends FileInteractor {

    default void setBoard(Board board) {
        setBinder(board);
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

    default Response uploadFromPath(String requestId, Folder folder, String path, String name, boolean shouldPost,
                                    FileContent content, ResultCallback<Document2> callback) {
        return uploadResourceFile(requestId, folder, path, name, shouldPost, content, callback);
    }
}
