/*
 * Keeps a cache of routing channels for one group and reports them in two ways. A one-shot list
 * request returns them, and a subscription completes a callback with its first full reply and
 * turns later pushes into created, updated and deleted events for the attached listener. Both
 * paths look up channel ids in the same id-keyed map, so an entity handed out once is the same
 * object that later events carry. attach must set the group before either request is made. release
 * ends the subscription, drops the listener and empties the cache.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import core.AppContext;
import app.client.SdkClient;
import app.client.SdkClient.ErrorCallback;
import app.client.SdkClient.ExtendedErrorCallback;
import app.model2.TemplateEntity;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.util.StringUtils;

public class ACDChannelListInteractor implements ChannelService {

    private static final String TAG = "ACDChannelListInteractorImpl";
    private SdkClient binderSdk;
    private String groupId;
    /**
     * Cache keyed by channel id. Full replies and ADD pushes add entries, and only DELETE pushes
     * or release remove them.
     */
    private Map<String, TemplateEntity> channelsById = new HashMap<>();
    private ChannelListener listener;
    /**
     * Id of the open subscription, also sent as its request id. Null or empty means none is open.
     */
    private String routingSubscriptionId;

    public ACDChannelListInteractor() {
        binderSdk = AppContext.getSdkClient();
    }

    @Override
    public void release() {
        // Ending the subscription here means a later subscribe4 starts with an empty cache, and it
        // needs attach again before any listener hears pushes.
        unsubscribeRoutingChannels();
        listener = null;
        channelsById.clear();
    }

    private void unsubscribeRoutingChannels() {
        // Clearing the id after unsubscribing makes a second call do nothing.
        if (!StringUtils.isEmpty(routingSubscriptionId)) {
            binderSdk.unsubscribe(routingSubscriptionId);
            routingSubscriptionId = null;
        }
    }

    @Override
    public void attach(String groupId, ChannelListener listener) {
        // Only stores the values; no request is sent. An open subscription keeps the group it was
        // sent for, while new entities take whatever groupId holds when they are created.
        this.groupId = groupId;
        this.listener = listener;
    }

    @Override
    public void retrieveChannels2(ResultCallback<List<TemplateEntity>> callback) {
        // Without a group the callback gets error 400 and no request goes out.
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }

        Request request = new Request("RETRIEVE_LIST");
        // A fresh random id makes this a one-shot request, unlike subscribe4, whose id doubles as
        // the subscription id.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(groupId);
        request.addParam("property", "routing_channels");
        Log.i(TAG, "retrieveChannels(), req={}", request);
        binderSdk.sendRequest(request, new ErrorCallback() {
            @Override
            public void onResponse(Response response, String locale) {
                handleRoutingChannelsResponse(response, callback);
            }
        });
    }

    @Override
    public void subscribe4(ResultCallback<List<TemplateEntity>> callback) {
        Log.i(TAG, "subscribe");
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }

        // Closes any earlier subscription, so at most one is open at a time.
        unsubscribeRoutingChannels();

        Request request = new Request("RETRIEVE_LIST");
        routingSubscriptionId = UUID.randomUUID().toString();
        // The handler is registered under the id the request will carry, before the request is
        // sent, so the first reply and later pushes can be routed to it.
        binderSdk.registerSubscription(routingSubscriptionId, new ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String locale) {
                // Pushes go to the listener, not to callback, which only hears about the first
                // full reply.
                handleRoutingChannelsUpdate(response);
            }

            @Override
            public void onResponse(Response response, String locale) {
                handleRoutingChannelsResponse(response, callback);
            }
        });
        request.setRequestId(routingSubscriptionId);
        request.setObjectId(groupId);
        request.addParam("property", "routing_channels");
        request.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", request);
        binderSdk.subscribe(request);
    }


    /**
     * Reuses cached entities, so the initial list and later pushes share objects. New entities
     * made here take groupId as their object id, as those made by pushes do.
     * Cached channels missing from the reply are not removed. A missing or empty list completes
     * with an empty list.
     */
    private void handleRoutingChannelsResponse(Response response, final ResultCallback<List<TemplateEntity>> callback) {
        // With no response the callback is never called, so the caller gets neither a result nor
        // an error.
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<TemplateEntity> channels = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> responseChannels = data.getDataList("routing_channels");
                if (responseChannels == null || responseChannels.isEmpty()) {
                    if (callback != null) {
                        callback.onCompleted(channels);
                    }
                    return;
                }

                for (ResponseData responseChannel : responseChannels) {
                    String channelId = responseChannel.getString("id");
                    // Example: with c1 cached, a reply listing c1 and c2 returns the cached c1
                    // object and a new c2, which is then cached.
                    TemplateEntity channel = channelsById.get(channelId);
                    if (channel == null) {
                        channel = new TemplateEntity();
                        channel.setObjectId(groupId);
                        channel.setItemId(channelId);
                        channelsById.put(channelId, channel);
                    }
                    channels.add(channel);
                }
            }
            // Also reached when data is null, which completes with an empty list.
            if (callback != null) {
                callback.onCompleted(channels);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }


    private void handleRoutingChannelsUpdate(Response response) {
        // Missing responses and non-success statuses are dropped without telling anyone.
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            // Each list is created only when its first entry arrives, so a push that changes
            // nothing calls no listener method.
            List<TemplateEntity> addedChannels = null;
            List<TemplateEntity> updatedChannels = null;
            List<TemplateEntity> removedChannels = null;
            if (data != null) {
                List<ResponseData> responseChannels = data.getDataList("routing_channels");
                if (responseChannels == null || responseChannels.isEmpty()) {
                    return;
                }

                for (ResponseData responseChannel : responseChannels) {
                    String channelId = responseChannel.getString("id");
                    String operation = responseChannel.getString("operation");
                    if ("ADD".equals(operation)) {
                        TemplateEntity channel = channelsById.get(channelId);
                        if (channel == null) {
                            channel = new TemplateEntity();
                            channel.setObjectId(groupId);
                            channel.setItemId(channelId);
                            channelsById.put(channelId, channel);
                        }
                        if (addedChannels == null) {
                            addedChannels = new ArrayList<>();
                        }
                        addedChannels.add(channel);
                    } else if ("UPDATE".equals(operation)) {
                        TemplateEntity channel = channelsById.get(channelId);
                        if (channel != null) {
                            if (updatedChannels == null) {
                                updatedChannels = new ArrayList<>();
                            }
                            updatedChannels.add(channel);
                        }
                    } else if ("DELETE".equals(operation)) {
                        // An unknown id is ignored here, as is any operation other than ADD,
                        // UPDATE and DELETE.
                        TemplateEntity channel = channelsById.remove(channelId);
                        if (channel != null) {
                            if (removedChannels == null) {
                                removedChannels = new ArrayList<>();
                            }
                            removedChannels.add(channel);
                        }
                    }
                }
            }
            // Events go out in the order created, updated, deleted. Example: a push of ADD c1,
            // UPDATE c9 (not cached) and DELETE c1 gives onACDChannelCreated([c1]) and then
            // onACDChannelDeleted([c1]), leaving c1 out of the cache. With no listener set, the
            // cache still changes.
            if (listener != null) {
                if (addedChannels != null && !addedChannels.isEmpty()) {
                    listener.onACDChannelCreated(addedChannels);
                }
                if (updatedChannels != null && !updatedChannels.isEmpty()) {
                    listener.onACDChannelUpdated(updatedChannels);
                }
                if (removedChannels != null && !removedChannels.isEmpty()) {
                    listener.onACDChannelDeleted(removedChannels);
                }
            }
        }
    }


}
