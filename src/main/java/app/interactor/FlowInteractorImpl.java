package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.client.SdkClient;
import app.model2.BaseObject;
import app.model2.Feed;
import app.model2.FlowItem;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import core.AppContext;

/**
 * A flow's activities are the feeds of its binder ("comments") whose flow is this flow. The
 * binder's feed list is subscribed: the first answer gives the flow's activities, later pushes the
 * created, changed and deleted ones.
 */
public class FlowInteractorImpl implements FlowInteractor {
    private static final String TAG = "FlowInteractorImpl";

    private final SdkClient sdk = AppContext.getSdkClient();
    private final Map<String, Feed> activities = new LinkedHashMap<>();
    private FlowItem flow;
    private FlowListener listener;
    private FlowStateListener stateListener;
    private String subscriptionId;

    @Override
    public void attach(FlowItem flow, FlowListener listener, FlowStateListener stateListener) {
        this.flow = flow;
        this.listener = listener;
        this.stateListener = stateListener;
    }

    @Override
    public void initialize(ResultCallback<Void> callback) {
        BaseObject object = flow == null ? null : flow.getBaseObject();
        if (object == null) {
            if (callback != null) {
                callback.onError(404, "flow has no object");
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    private boolean belongsToFlow(Feed feed) {
        FlowItem feedFlow = feed.getFlow();
        return feedFlow != null && flow != null && TextUtils.equals(feedFlow.getId(), flow.getId());
    }

    private Feed feedOf(String boardId, String feedId) {
        Feed feed = new Feed();
        feed.setObjectId(boardId);
        feed.setItemId(feedId);
        return feed;
    }

    @Override
    public void subscribeActivities(final ResultCallback<List<Feed>> callback) {
        if (flow == null) {
            if (callback != null) {
                callback.onError(404, "no flow");
            }
            return;
        }
        final String boardId = flow.getBoardId();
        if (subscriptionId != null) {
            sdk.setLocale(subscriptionId);
        }
        subscriptionId = UUID.randomUUID().toString();
        sdk.fetchAccessToken(subscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                if (!response.isSuccess() || response.getData() == null) {
                    return;
                }
                List<ResponseData> items = response.getData().getList("comments");
                if (items == null) {
                    return;
                }
                List<Feed> created = new ArrayList<>();
                List<Feed> updated = new ArrayList<>();
                List<Feed> deleted = new ArrayList<>();
                for (ResponseData item : items) {
                    String id = item.getString("id");
                    if (TextUtils.isEmpty(id)) {
                        continue;
                    }
                    String operation = item.getString("operation");
                    if ("DELETE".equals(operation)) {
                        Feed feed = activities.remove(id);
                        if (feed != null) {
                            deleted.add(feed);
                        }
                        continue;
                    }
                    Feed feed = feedOf(boardId, id);
                    if (!belongsToFlow(feed)) {
                        continue;
                    }
                    if (activities.put(id, feed) == null) {
                        created.add(feed);
                    } else {
                        updated.add(feed);
                    }
                }
                if (listener == null) {
                    return;
                }
                if (!created.isEmpty()) listener.onActivitiesCreated(created);
                if (!updated.isEmpty()) listener.onActivitiesUpdated(updated);
                if (!deleted.isEmpty()) listener.onActivitiesDeleted(deleted);
            }

            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.PENDING) {
                    return;
                }
                if (!response.isSuccess()) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                    return;
                }
                activities.clear();
                List<ResponseData> items = response.getData() == null ? null : response.getData().getList("comments");
                if (items != null) {
                    for (ResponseData item : items) {
                        String id = item.getString("id");
                        if (TextUtils.isEmpty(id)) {
                            continue;
                        }
                        Feed feed = feedOf(boardId, id);
                        if (belongsToFlow(feed)) {
                            activities.put(id, feed);
                        }
                    }
                }
                if (stateListener != null) {
                    stateListener.onCommentsReloaded();
                }
                if (callback != null) {
                    callback.onSuccess(new ArrayList<>(activities.values()));
                }
            }
        });
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(subscriptionId);
        req.setObjectId(boardId);
        req.addParam("property", "comments");
        req.setSubscribe(true);
        req.setRetrieveAll(true);
        Log.d(TAG, "subscribeActivities: req={}", req);
        sdk.cancelRequest(req);
    }

    @Override
    public void release() {
        if (subscriptionId != null) {
            sdk.setLocale(subscriptionId);
            subscriptionId = null;
        }
        activities.clear();
        listener = null;
        stateListener = null;
    }
}
