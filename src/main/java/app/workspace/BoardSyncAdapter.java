package app.workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import app.client.SdkClient;
import app.model2.UserBinder;
import app.protocol.ResponseData;

/**
 * The current user's binders (the user's "boards" list) kept in sync, for screens that filter them
 * themselves (the service-request search splits them into open and closed by status).
 * Listeners get the ADD/UPDATE/DELETE batches; the subscription lives while a listener is set.
 */
public class BoardSyncAdapter extends SyncedList<UserBinder> {

    public BoardSyncAdapter(SdkClient client) {
        this(client, "boards");
    }

    /** A synced list of the user's boards stored under another key. */
    protected BoardSyncAdapter(SdkClient client, String key) {
        super(client, client.getUserObjectId(), key);
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<ResponseData> responseItems) {
        Collection<UserBinder> binders = new ArrayList<>();
        for (ResponseData data : responseItems) {
            binders.add(new UserBinder(ownerId, data.getString("id")));
        }
        return binders;
    }

    @Override
    protected void splitChanges(Collection<ResponseData> changes, Collection<UserBinder> added,
                                Collection<UserBinder> updated, Collection<UserBinder> removed) {
        for (ResponseData change : changes) {
            UserBinder binder = new UserBinder(ownerId, change.getString("id"));
            String operation = change.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (items.contains(binder)) {
                    updated.add(binder);
                } else {
                    items.add(binder);
                    added.add(binder);
                }
            } else if ("DELETE".equals(operation)) {
                Iterator<UserBinder> iterator = items.iterator();
                while (iterator.hasNext()) {
                    UserBinder item = iterator.next();
                    if (binder.equals(item)) {
                        iterator.remove();
                        removed.add(item);
                    }
                }
            }
        }
    }
}
