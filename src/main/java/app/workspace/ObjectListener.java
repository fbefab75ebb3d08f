/*
 * Extends the change callbacks with one that delivers a whole loaded item set.
 */
package app.workspace;

import java.util.Collection;

public interface ObjectListener<T> extends ChangeListener<T> {

    void onItemsLoaded(Collection<T> getProcessLoadFileCallback);

}
