/*
 * Marks a user binder as an org public board and changes how it is marked read: it sends an
 * UPDATE_ORG_PUBLIC_BOARD request under the signed-in user's object for this board's id. Ownership
 * comes from the is_board_owner property.
 */
package app.model2;

import java.util.UUID;

import app.protocol.Request;
import app.protocol.Response;

import app.interactor.ResultCallback;

public class OrgPublicBoard extends UserBinder {

    public OrgPublicBoard(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * Copies only the object id and id; no other state of the source board is carried over.
     */
    public static OrgPublicBoard fromBoard(UserBinder board) {
        return new OrgPublicBoard(board.getObjectId(), board.getId());
    }

    /**
     * Success means exactly status SUCCESS; the error argument is not read and a null callback is
     * skipped.
     */
    private static void handleUpdateCallback(ResultCallback callback, Response response, String error) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    public void markAsRead3(ResultCallback<Void> callback) {
        Request request = new Request("UPDATE_ORG_PUBLIC_BOARD");
        String uuid = UUID.randomUUID().toString();
        request.setRequestId(uuid);
        request.setBinderId(client.getUserObjectId());
        request.setItemId(getId());
        request.addParam("accessed_time", 0L);

        client.sendRequest(request, (response, error) -> handleUpdateCallback(callback, response, error));
    }

    @Override
    public boolean isOrgPublicBoard() {
        return true;
    }

    @Override
    public boolean isOwner() {
        return this.getBoolean("is_board_owner");
    }
}
