package app.task;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.UUID;

import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.model2.BaseObject;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.TodoItem;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import core.AppContext;

/**
 * Looks up an object of a binder by its kind ("feed", "file", "todo") and sequence, as links to a
 * chat name them. The result is the object, or null when the binder no longer has it.
 */
public class ObjectTask {
    private static final String TAG = "ObjectTask";

    private final String boardId;
    private final String objectType;
    private final long sequence;
    private ResultCallback<BaseObject> callback;
    private String requestId;

    public ObjectTask(String boardId, String objectType, long sequence, ResultCallback<BaseObject> callback) {
        this.boardId = boardId;
        this.objectType = objectType;
        this.sequence = sequence;
        this.callback = callback;
    }

    public void start() {
        SdkClient sdk = AppContext.getSdkClient();
        requestId = UUID.randomUUID().toString();
        Request req = new Request("RETRIEVE_OBJECT");
        req.setRequestId(requestId);
        req.setObjectId(boardId);
        req.addParam("type", objectType);
        req.addParam("sequence", sequence);
        Log.d(TAG, "start: req={}", req);
        sdk.sendRequest(req, (response, id) -> {
            // Pending answers are intermediate, so returning here waits for the final one; a null
            // callback means cancel ran, so the answer is dropped.
            if (response.getStatus() == Response.ResponseStatus.PENDING || callback == null) {
                return;
            }
            if (!response.isSuccess()) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
                return;
            }
            ResponseData data = response.getData();
            String itemId = data == null ? null : data.getString("id");
            // A success with no data or an empty id reports null instead of an object.
            callback.onSuccess(TextUtils.isEmpty(itemId) ? null : objectOf(itemId));
        });
    }

    private BaseObject objectOf(String itemId) {
        BaseObject object;
        if ("file".equals(objectType)) {
            object = new Document2();
        } else if ("todo".equals(objectType)) {
            object = new TodoItem();
        } else {
            object = new Feed();
        }
        object.setObjectId(boardId);
        object.setItemId(itemId);
        return object;
    }

    /** The answer, if it still comes, reaches no one. */
    public void cancel() {
        callback = null;
    }
}
