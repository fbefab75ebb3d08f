/*
 * Pin list of one object, synchronised through SyncedList under the key "pins"; each item is an
 * Activity2 built from the owner id and a pin entry's "id". Pushed changes are applied here to the
 * inherited items collection and reported as added, updated or removed. setPinned() only sends a
 * create or delete request and does not touch items.
 */
package app.workspace;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import app.model2.Activity2;
import app.protocol.Request;
import app.protocol.ResponseData;

public class PinManager extends app.workspace.SyncedList<Activity2> {

    private static final String TAG = "PinManager";

    private String id;
    private app.client.SdkClient client;

    /**
     * id goes both to SyncedList and into the object id of every pin request.
     */
    public PinManager(app.client.SdkClient client, String id) {
        super(client, id, "pins");
        this.client = client;
        this.id = id;
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    protected Collection<Activity2> parseItems(Collection<ResponseData> items) {
        final Collection<Activity2> activities = new ArrayList<>();
        for (final ResponseData item : items) {
            final String groupId = item.getString("id");
            final Activity2 activity = new Activity2(ownerId, groupId);
            activities.add(activity);
        }
        return activities;
    }

    @Override
    protected void splitChanges(Collection<ResponseData> items,
                                Collection<Activity2> added, Collection<Activity2> updated, Collection<Activity2> removed) {
        for (final ResponseData item : items) {
            final String groupId = item.getString("id");
            final Activity2 mod = new Activity2(ownerId, groupId);
            final String action = item.getString("operation");
            // ADD and UPDATE are treated alike. An entry equal to one already held is reported as
            // updated; otherwise it is appended and reported as added. Any other operation value
            // is ignored.
            if ("ADD".equals(action) || "UPDATE".equals(action)) {
                if (this.items.contains(mod)) {
                    updated.add(mod);
                } else {
                    this.items.add(mod);
                    added.add(mod);
                }
            } else if ("DELETE".equals(action)) {
                // Every held entry equal to the deleted one is removed and reported, so duplicates
                // are all dropped.
                final Iterator<Activity2> iterator = this.items.iterator();
                while (iterator.hasNext()) {
                    final Activity2 activity = iterator.next();
                    if (mod.equals(activity)) {
                        iterator.remove();
                        removed.add(activity);
                    }
                }
            }
        }
    }

    public void setPinned(String objectType, String objectId, boolean pin,
                          final app.interactor.ResultCallback<Void> callback) {
        Log.d(TAG, "updatePinStatus: isPin={}", pin);
        // Each call gets a fresh random request id; pin true creates a pin of objectId on this
        // object, false deletes it.
        final Request req = new Request(pin ? "CREATE_PIN" : "DELETE_PIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(id);
        req.addDataItem("base_object_type", objectType);
        req.addDataItem("base_object", objectId);
        Log.d(TAG, "updatePinStatus(), req={}", req);
        client.sendRequest(req, app.callbacks.ApiCallbacks.wrap(callback));
    }

}
