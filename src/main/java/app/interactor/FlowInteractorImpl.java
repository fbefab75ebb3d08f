/*
 * Gives one flow a view of its activities by filtering its binder's feed subscription down to
 * feeds whose flow id equals this flow's id. attach must come first: without it, initialize and
 * subscribeActivities report 404 through their callbacks. The listeners are looked up on each
 * push, so pushes arriving after release reach no one. release also cancels the subscription.
 */
package app.interactor;

import android.text.TextUtils;

import java.util.List;

import app.model2.BaseObject;
import app.model2.Feed;
import app.model2.FlowItem;
import core.AppContext;

/**
 * A flow's activities are the feeds of its binder ("comments") whose flow is this flow. The
 * binder's feed list is subscribed: the first answer gives the flow's activities, later pushes the
 * created, changed and deleted ones.
 */
public class FlowInteractorImpl implements FlowInteractor {
    /**
     * One subscription holder per instance, built from the shared SDK client when the object is
     * created.
     */
    private final BoardActivities activities = new BoardActivities(AppContext.getSdkClient());
    private FlowItem flow;
    private FlowListener listener;
    private FlowStateListener stateListener;

    @Override
    public void attach(FlowItem flow, FlowListener listener, FlowStateListener stateListener) {
        this.flow = flow;
        this.listener = listener;
        this.stateListener = stateListener;
    }

    @Override
    public void initialize(ResultCallback<Void> callback) {
        // Only checks that the flow carries a base object. Success is reported synchronously, with
        // nothing fetched.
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

    /**
     * Matches on flow ids. TextUtils.equals counts two null ids as equal, so a feed whose flow has
     * no id matches a flow that has none either.
     */
    private boolean belongsToFlow(Feed feed) {
        FlowItem feedFlow = feed.getFlow();
        return feedFlow != null && flow != null && TextUtils.equals(feedFlow.getId(), flow.getId());
    }

    @Override
    public void subscribeActivities(final ResultCallback<List<Feed>> callback) {
        if (flow == null) {
            if (callback != null) {
                callback.onError(404, "no flow");
            }
            return;
        }
        // The subscription is keyed by the flow's board id. belongsToFlow filters both the first
        // answer and every later push before they reach the callbacks below.
        activities.subscribe(flow.getBoardId(), this::belongsToFlow, new BoardActivities.Changes() {
            @Override
            public void created(List<Feed> feeds) {
                if (listener != null) listener.onActivitiesCreated(feeds);
            }

            @Override
            public void updated(List<Feed> feeds) {
                if (listener != null) listener.onActivitiesUpdated(feeds);
            }

            @Override
            public void deleted(List<Feed> feeds) {
                if (listener != null) listener.onActivitiesDeleted(feeds);
            }
        }, new ResultCallback<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> feeds) {
                // The state listener hears of the reload before the caller receives the list.
                if (stateListener != null) {
                    stateListener.onCommentsReloaded();
                }
                if (callback != null) {
                    callback.onSuccess(feeds);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void release() {
        // The subscription is cancelled first, then both listeners are dropped. Any callback
        // already in flight checks for null and stays silent.
        activities.cancel();
        listener = null;
        stateListener = null;
    }
}
