package app.upload;

/**
 * Marks the holders of a queued binder file upload's arguments.
 */
public interface UploadListener {
}
