package app.workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import app.client.SdkClient;
import app.model2.UserBinder;
import app.protocol.ResponseData;

/**
 * Synced list of the user's channel boards, stored under "routing_channels". Each entry becomes a
 * UserBinder of the owner (the dashboard keeps these boards out of its list).
 */
public final class LaunchWebAppCallback extends SyncedList<UserBinder> {

    public LaunchWebAppCallback(SdkClient client) {
        super(client, client.getAccessToken(), "routing_channels");
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<ResponseData> responseItems) {
        Collection<UserBinder> binders = new ArrayList<>();
        for (ResponseData data : responseItems) {
            binders.add(new UserBinder(ownerId, data.getString("id")));
        }
        return binders;
    }

    /** ADD and UPDATE upsert (a known board is updated, a new one added); DELETE removes. */
    @Override
    protected void splitChanges(Collection<ResponseData> data, Collection<UserBinder> added,
                                Collection<UserBinder> updated, Collection<UserBinder> removed) {
        for (ResponseData entry : data) {
            UserBinder binder = new UserBinder(ownerId, entry.getString("id"));
            String operation = entry.getString("operation");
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
