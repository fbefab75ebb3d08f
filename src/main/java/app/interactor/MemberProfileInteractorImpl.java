/*
 * Sends one RETRIEVE_SHARED_BOARDS request for the user given to init, with the client's user
 * object id as access token. The reply goes to the caller's ResultCallback through
 * ApiCallbacks.toSdkCallback. init must come first, because the fetch dereferences both client and
 * binder. release has nothing to free.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import app.callbacks.ApiCallbacks;
import app.client.SdkClient;
import app.model2.User;
import app.model2.UserBinder;
import app.protocol.Request;

public class MemberProfileInteractorImpl implements MemberProfileInteractor {
    private static final String TAG = "MemberProfileInteractorImpl";
    /**
     * Holds the User whose id is sent as user_id.
     */
    protected User binder;
    private SdkClient client;

    @Override
    public void init(SdkClient client, User user) {
        this.client = client;
        binder = user;
    }


    @Override
    public void fetchSharedBinders3(ResultCallback<List<UserBinder>> resultCallback) {
        Request request = new Request("RETRIEVE_SHARED_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setAccessToken(client.getUserObjectId());
        request.put("user_id", binder.getUserId());
        Log.d(TAG, "fetchSharedBinders(), user_id={}", binder.getUserId());
        client.sendRequest(request, ApiCallbacks.toSdkCallback(resultCallback));
    }

    @Override
    public void release() {
    }
}
