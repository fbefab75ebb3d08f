/*
 * Callback contract for batches of items that were created, updated or deleted in a collection.
 */
package app.workspace;

import java.util.Collection;

public interface ChangeListener<T> {

    void onItemsCreated(Collection<T> getProcessLoadFileCallback);

    void onItemsUpdated(Collection<T> getProcessLoadFileCallback);

    void onItemsDeleted(Collection<T> getProcessLoadFileCallback);

}
