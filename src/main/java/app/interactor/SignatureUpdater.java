package app.interactor;

/**
 * Results of createSignature reach the caller only through its callback.
 */
public interface SignatureUpdater {
    void createSignature(String boardId, String boardViewToken, String binderId, String title, String signatureId, String path, ResultCallback<Void> callback);
    void cancel();
}
