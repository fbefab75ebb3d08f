/*
 * Base for interactors that load and remove the mention list of one bound object through the
 * shared SdkClient. bind stores the target object and listener, fetchGroups opens a subscription
 * for the object's "mentionmes" list, and removeGroup sends a one-shot removal request. At most
 * one subscription is tracked at a time in requestId. Each fetchGroups replaces it, and release
 * cancels it and empties both maps. Subclasses decide how retrieve results and errors become
 * callbacks.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import core.AppContext;
import app.client.SdkClient;
import app.protocol.Request;
import app.protocol.Response;
import app.model2.BaseObject;
import app.model2.Feed;
import app.util.StringUtils;

public abstract class AbsMentionsInteractor implements UserGroupInteractor {
    private static final String TAG = "AbsMentionsInteractor";

    /**
     * Taken from AppContext once, when the instance is created, so every call on this interactor
     * goes through that same client.
     */
    protected SdkClient requestManager = AppContext.getSdkClient();

    protected BaseObject entity;
    protected Map<String, Feed> mentionMap = new HashMap<>();
    protected Map<String, String> mentionNames = new HashMap<>();
    protected UserGroupListener callback;

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        if (mentionMap != null) {
            mentionMap.clear();
        }

        if (mentionNames != null) {
            mentionNames.clear();
        }

        cancelRequest();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends BaseObject> void bind(T entity, UserGroupListener callback) {
        this.entity = entity;
        this.callback = callback;
    }

    /**
     * Id of the live subscription, or null when there is none; cancelRequest unsubscribes it and
     * clears it, so a second call does nothing.
     */
    private String requestId;

    private void cancelRequest() {
        if (!StringUtils.isEmpty(requestId)) {
            requestManager.unsubscribe(requestId);
            requestId = null;
        }
    }

    @Override
    public void fetchGroups(ResultCallback<List<Feed>> callback, boolean isAll) {
        // Without a bound entity nothing is sent and the callback is never called.
        if (entity == null) {
            Log.w(TAG, "subscribe(), no entity!");
            return;
        }
        // Drops any earlier subscription first, so calling fetchGroups twice leaves only the newer
        // one live.
        cancelRequest();

        final Request req = new Request("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // Pushed updates go to handleRetrieveSuccess and the direct response goes to
        // handleRetrieveError, which gets this method's callback parameter rather than the bound
        // listener field.
        requestManager.registerSubscription(requestId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                handleRetrieveSuccess(response);
            }

            @Override
            public void onResponse(Response response, String requestId) {
                handleRetrieveError(response, callback);
            }
        });
        req.setRequestId(requestId);
        req.setGroupId(entity.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "mentionmes");
        req.addParam("is_initall_mentiones", isAll);

        Log.i(TAG, "retrieveMentionFeeds(), req={}", req);
        requestManager.subscribe(req);
    }

    @Override
    public void removeGroup(String mentionBoardId, ResultCallback<Void> callback) {
        if (TextUtils.isEmpty(mentionBoardId)) {
            throw new IllegalArgumentException("<mentionBoardId> must not be null!");
        }

        final Request req = new Request("USER_REMOVE_MENTIONME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setGroupId(entity.getObjectId());
        req.addParam("mention_board_id", mentionBoardId);

        Log.i(TAG, "removeMention(), req={}", req);
        requestManager.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                // Any status other than SUCCESS is passed on as an error with the response's code
                // and message; with a null callback the result is dropped.
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    protected abstract void handleRetrieveSuccess(Response resp);

    protected abstract void handleRetrieveError(Response resp, ResultCallback<List<Feed>> callback);
}
