/*
 * Turns a workflow step into a FlowItem that carries its object's ids, and attaches the held
 * FlowInteractorImpl to it. Only the three activity events are relayed to the caller's listener.
 * attach must come first, because loadActivities fails with 404 until attach has set a flow.
 * release is passed on to the flow interactor.
 */
package app.interactor;

import java.util.List;

import app.model2.BaseObject;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.WorkflowStep;

/**
 * A step's activities are the activities of the flow of the step's object (FlowInteractorImpl on
 * that flow): loaded once, then their changes reach the ActivityListener.
 */
public class StepActivityInteractorImpl implements StepActivityInteractor {
    private final FlowInteractorImpl flowInteractor = new FlowInteractorImpl();
    private FlowItem flow;

    @Override
    public void attach(WorkflowStep step, final ActivityListener listener) {
        BaseObject object = step == null ? null : step.getBaseObject();
        // Reset first, so that a step without an object keeps no flow from an earlier attach, and
        // loadActivities then reports 404.
        flow = null;
        if (object != null) {
            flow = new FlowItem();
            flow.setObjectId(object.getObjectId());
            flow.setId(object.getId());
        }
        // Called even when flow is null. Flow, to-do and refresh events are dropped here; only
        // activity changes reach the listener, which may itself be null.
        flowInteractor.attach(flow, new FlowInteractor.FlowListener() {
            @Override
            public void onActivitiesCreated(List<Feed> feeds) {
                if (listener != null) listener.onActivitiesCreated(feeds);
            }

            @Override
            public void onActivitiesUpdated(List<Feed> feeds) {
                if (listener != null) listener.onActivitiesUpdated(feeds);
            }

            @Override
            public void onActivitiesDeleted(List<Feed> feeds) {
                if (listener != null) listener.onActivitiesDeleted(feeds);
            }

            @Override
            public void onBinderFlowUpdated() {
            }

            @Override
            public void onFlowTodoUpdated() {
            }

            @Override
            public void onFlowRefreshed() {
            }
        }, null);
    }

    @Override
    public void loadActivities(ResultCallback<List<Feed>> callback) {
        if (flow == null) {
            if (callback != null) {
                callback.onError(404, "step has no object");
            }
            return;
        }
        flowInteractor.subscribeActivities(callback);
    }

    @Override
    public void release() {
        flowInteractor.release();
    }
}
