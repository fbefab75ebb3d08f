/*
 * Loads the "sr_channels" list of a group through the shared SdkClient and turns it into
 * TemplateEntity objects. retrieveChannels sends a one-shot request whose response goes to
 * parseChannels. subscribe opens a subscription, and each of its updates triggers a fresh
 * retrieveChannels. Only the subscription id is kept in requestId, so release and
 * cancelPendingRequest stop updates but do not stop a one-shot request already sent.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.client.SdkClient;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.model2.TemplateEntity;
import core.AppContext;
import app.util.StringUtils;

public class SRChannelListInteractorImpl implements SRChannelListInteractor {

    private SdkClient requestManager = AppContext.getSdkClient();
    private String requestId;

    public static final String TAG = "SRChannelListInteractorImpl";

    public void cancelPendingRequest() {
        if (!StringUtils.isEmpty(requestId)) {
            requestManager.unsubscribe(requestId);
            requestId = null;
        }
    }

    private void parseChannels(Response response,
                               ResultCallback<List<TemplateEntity>> callback) {
        // A null response is only logged, and the callback hears nothing.
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            // Starts empty, so a success without data or without sr_channels still reports an
            // empty list.
            List<TemplateEntity> channels = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> srChannels = data.getList("sr_channels");
                if (srChannels != null && !srChannels.isEmpty()) {
                    for (ResponseData srChannel : srChannels) {
                        String channelId = srChannel.getString("id");
                        TemplateEntity channel = new TemplateEntity();
                        // Every channel gets the org id of the signed-in profile, not the groupId
                        // the request used. For a list holding ids "a" and "b", the result is two
                        // entities with those ids and the same org id.
                        channel.setOrgId(MyProfileInteractorImpl.getInstance().getOrgId());
                        channel.setId(channelId);
                        channels.add(channel);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(channels);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    public void retrieveChannels(String groupId,
                                 ResultCallback<List<TemplateEntity>> callback) {
        // An empty or null groupId fails at once with code 400, and no request is sent.
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setGroupId(groupId);
        request.addParam("property", "sr_channels");
        Log.i(TAG, "retrieveChannels(), req={}", request);
        requestManager.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String s) {
                parseChannels(response, callback);
            }
        });
    }

    public void release() {
        cancelPendingRequest();
    }

    public void subscribe(String groupId,
                          ResultCallback<List<TemplateEntity>> callback) {
        Log.i(TAG, "subscribe");
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }
        // Replaces any earlier subscription, so only one is live per instance.
        cancelPendingRequest();
        final Request req = new Request("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        requestManager.registerSubscription(requestId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String s) {
                // The pushed update itself is ignored: each update starts a full retrieveChannels
                // for the same group and callback.
                retrieveChannels(groupId, callback);
            }

            @Override
            public void onResponse(Response response, String s) {
            }
        });
        req.setRequestId(requestId);
        req.setGroupId(groupId);
        req.addParam("property", "sr_channels");
        req.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", req);
        requestManager.subscribe(req);
    }
}
