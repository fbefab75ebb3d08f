package app.interactor;

/**
 * A ResultCallback also told when the request is pending (the upload has started), with the
 * pending request's id.
 */
public interface PendingCallback<T> extends ResultCallback<T> {
    void onFileDescriptorCompleted(String requestId);
}
