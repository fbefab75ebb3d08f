package app.upload;

import app.content.FileContent;
import app.model2.Board;

/**
 * A host-app hook that is handed content before it is sent to a board, together with the pending
 * operation (the holder of its arguments) that sends it.
 */
public interface ContentUploader {
    void upload(Board board, FileContent content, Object pendingOperation);
}
