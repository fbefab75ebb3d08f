package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.UUID;

import core.AppContext;
import app.client.SdkClient;
import app.protocol.Request;
import app.protocol.Response;

/**
 * The implementation of {@link SignatureUpdater}.
 */
public class ActivityLogInteractorImpl implements SignatureUpdater {

    private static final String TAG = "ActivityLogInteractorImpl";

    private SdkClient sdk = AppContext.getSdk();

    /**
     * Posts a user activity record.
     *
     * @param userId       The account id, sent when not empty.
     * @param groupId      The action group id.
     * @param actionId     The action type id.
     * @param source       The client IP.
     * @param todoId       The board id, sent when not empty.
     * @param name         The todo name, the transaction sequence or the detail, depending on the action type.
     * @param callback     The callback of SDK call
     */
    @Override
    public void createSignature(String userId, String groupId, String actionId, String source, String todoId, String name, final ResultCallback<Void> callback) {
        // A fresh random request id is used on every call, and the access token goes in as the
        // object id.
        Request req = new Request("POST_USER_ACTIVITY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addArg("action_group_id", groupId);
        req.addArg("action_type_id", actionId);
        req.addArg("platform", "Android");
        req.addArg("client_ip", source);
        // The board and account ids are sent only when not empty, so a null or empty id leaves the
        // argument out.
        if(!TextUtils.isEmpty(todoId)) {
            req.addArg("board_id", todoId);
        }
        if(!TextUtils.isEmpty(userId)) {
            req.addArg("account_id", userId);
        }
        if(TextUtils.equals(actionId, "TO_DO_CREATED")){
            req.addArg("todo_name", name);
        }else if(TextUtils.equals(actionId, "TRANSACTION_CREATED")){
            // A name that is not an integer, such as "12a" or null, is logged and the argument is
            // dropped, but the request is still sent.
            try {
                req.addArg("transaction_sequence", Integer.valueOf(name));
            }catch (NumberFormatException e){
                Log.w(TAG, "", e);
            }
        }else{
            req.addArg("detail", name);
        }

        Log.i(TAG, "subscribe: req={}", req);
        sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String errMsg) {
                // The callback is used without a null check, so callers must pass one.
                if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * This does nothing; a request that was already sent is not stopped.
     */
    @Override
    public void cancel() {

    }
}
