/*
 * Loads binder references: fetchList answers once through a callback, while subscribe binds a
 * Binder2 and sends load, change and clear events to a listener.
 */
package app.interactor;

import java.util.List;

import app.model2.Binder2;
import app.model2.BinderReference;

public interface ItemListInteractor {
    void fetchList(ResultCallback<List<BinderReference>> callback);

    interface ItemListListener {
        void onListLoaded(List<BinderReference> list);

        void onListChanged(List<BinderReference> list);

        void onListCleared(List<BinderReference> list);
    }

    void release();

    void subscribe(Binder2 entity, ItemListListener listener);
}
