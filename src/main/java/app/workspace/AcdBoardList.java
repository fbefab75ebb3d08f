/*
 * Keeps the signed-in user's acd_boards list as UserBinder entries through the SyncedList base. It
 * turns response entries into binders keyed by owner and id, and folds ADD, UPDATE and DELETE
 * changes into the inherited items. leaveMessage sends a separate one-off request and reports its
 * outcome through the given callback.
 */
package app.workspace;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import javax.annotation.Nonnull;

import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.model2.UserBinder;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

public final class AcdBoardList extends SyncedList<UserBinder> {

    private SdkClient client;

    public AcdBoardList(SdkClient client) {
        // The owner passed up is the signed-in user's object id; each binder built below pairs it
        // (as ownerId) with an entry's id.
        super(client, client.getUserObjectId(), "acd_boards");
        this.client = client;
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<ResponseData> responseItems) {
        Collection<UserBinder> binders = new ArrayList<>();
        for (ResponseData data : responseItems) {
            String id = data.getString("id");
            UserBinder binder = new UserBinder(ownerId, id);
            binders.add(binder);
        }

        return binders;
    }

    @Override
    protected void splitChanges(Collection<ResponseData> changes, Collection<UserBinder> added, Collection<UserBinder> updated, Collection<UserBinder> removed) {

        for (ResponseData change : changes) {
            String id = change.getString("id");
            UserBinder binder = new UserBinder(ownerId, id);
            String operation = change.getString("operation");

            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // An id already present (matched by UserBinder.equals) is only reported as
                // updated, so an ADD of a known id counts as an update; a new id is appended to
                // items and reported as added.
                if (items.contains(binder)) {
                    updated.add(binder);
                } else {
                    items.add(binder);
                    added.add(binder);
                }
            } else if ("DELETE".equals(operation)) {
                // The scan does not stop at the first match, so every equal entry is removed and
                // reported; operations other than these three, including a missing one, change
                // nothing.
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

    /**
     * 留言
     */
    public void leaveMessage(String tempBoardId, long todoSequence, long routingChannel, @Nonnull ResultCallback<Response> callback) {

        Request req = new Request("ACD_SR_LEAVE_MESSAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("temp_board_id", tempBoardId);
        req.put("todo_sequence", todoSequence);
        req.put("routing_channel", routingChannel);

        Log.i("ACDManager", "leaveMessage req={}", req);
        client.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String ruid) {
                Log.i("ACDManager", "leaveMessage response={}", response);
                // Success hands the whole response to the callback; otherwise only its code and
                // message go to onError.
                if (response.isSuccess()) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response.getCode(), response.getMessage());
                }
            }
        });
    }
}
