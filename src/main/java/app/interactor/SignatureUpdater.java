/*
 * Declares creating a signature, reported through a callback, and cancelling it.
 */
package app.interactor;

public interface SignatureUpdater {
    void createSignature(String userId, String groupId, String actionId, String source, String todoId, String name, ResultCallback<Void> callback);
    void cancel();
}
