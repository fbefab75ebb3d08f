package app.workspace;

import java.util.Collection;
import java.util.Iterator;

import app.client.SdkClient;
import app.model2.UserBinder;
import app.protocol.ResponseData;

/**
 * Synced list of the user's open service requests: the boards of the user's "boards" list whose
 * request status (acd_sr_status) is open, 10 or 20, as the requests screen counts them
 * (SearchPresenter). The dashboard's service requests card shows them; a request that closes
 * leaves the list.
 */
public final class LaunchWebAppCallback extends BoardSyncAdapter {

    public LaunchWebAppCallback(SdkClient client) {
        super(client);
    }

    private static boolean isOpen(UserBinder binder) {
        return binder.getAcdSrStatus() == 10L || binder.getAcdSrStatus() == 20L;
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<ResponseData> responseItems) {
        Collection<UserBinder> binders = super.parseItems(responseItems);
        binders.removeIf(binder -> !isOpen(binder));
        return binders;
    }

    @Override
    protected void splitChanges(Collection<ResponseData> changes, Collection<UserBinder> added,
                                Collection<UserBinder> updated, Collection<UserBinder> removed) {
        super.splitChanges(changes, added, updated, removed);
        // boards that are not open requests are not held; a held request that closed is removed
        for (Iterator<UserBinder> iterator = added.iterator(); iterator.hasNext(); ) {
            UserBinder binder = iterator.next();
            if (!isOpen(binder)) {
                iterator.remove();
                items.remove(binder);
            }
        }
        for (Iterator<UserBinder> iterator = updated.iterator(); iterator.hasNext(); ) {
            UserBinder binder = iterator.next();
            if (!isOpen(binder)) {
                iterator.remove();
                items.remove(binder);
                removed.add(binder);
            }
        }
    }
}
