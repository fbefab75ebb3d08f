package app.workspace;

import app.client.SdkClient;

/**
 * Base of the per-user board lists (subscription, transaction and general boards): a
 * {@link SyncedList} of the user's list property, open to the managers that extend it.
 */
public abstract class BaseManager<T> extends SyncedList<T> {

    protected BaseManager(SdkClient client, String ownerId, String contentKey) {
        super(client, ownerId, contentKey);
    }
}
