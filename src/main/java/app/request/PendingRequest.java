package app.request;

import java.util.UUID;

import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.model2.BaseObject;
import app.protocol.Request;
import app.protocol.ResponseData;

/**
 * Looks up one object of a board by its kind ("todo", "signature", "transaction") and sequence
 * number, for opening it from a notification: the callback gets the object, or null when the board
 * holds none with that sequence. cancel() drops the answer of a lookup still running.
 */
public class PendingRequest {
    private final String boardId;
    private final String type;
    private final long sequence;
    private final ResultCallback<BaseObject> callback;
    private boolean cancelled;

    public PendingRequest(String boardId, String type, long sequence, ResultCallback<BaseObject> callback) {
        this.boardId = boardId;
        this.type = type;
        this.sequence = sequence;
        this.callback = callback;
    }

    public void start() {
        if (type == null || type.isEmpty()) {
            deliver(null);
            return;
        }
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(boardId);
        request.put("property", type + "s");
        SdkClient.getInstance().sendRequest(request, (response, id) -> {
            if (cancelled) {
                return;
            }
            if (response == null || !response.isSuccess()) {
                if (callback != null) {
                    callback.onError(response == null ? -1 : response.getErrorCode(), response == null ? null : response.getErrorMessage());
                }
                return;
            }
            for (ResponseData item : response.getData().getList(type + "s")) {
                if (item.getLong("sequence") == sequence) {
                    deliver(new BaseObject(boardId, item.getString("id")));
                    return;
                }
            }
            deliver(null);
        });
    }

    public void cancel() {
        cancelled = true;
    }

    private void deliver(BaseObject found) {
        if (!cancelled && callback != null) {
            callback.onSuccess(found);
        }
    }
}
