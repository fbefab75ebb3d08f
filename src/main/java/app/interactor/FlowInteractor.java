package app.interactor;

import java.util.List;

import app.model2.Feed;
import app.model2.FlowItem;

/**
 * One flow of a binder (a message, a file, a to-do, an e-sign... with its replies): resolves the
 * flow's object and keeps the flow's activities, the binder's feeds that belong to the flow.
 */
public interface FlowInteractor {

    /** Told of the flow's activities and of changes to the flow itself. */
    interface FlowListener extends ActivityListener {
        void onBinderFlowUpdated();

        void onFlowTodoUpdated();

        void onFlowRefreshed();
    }

    /** Told of the replies of the flow as the binder's comments load and change. */
    interface FlowStateListener {
        void onCommentsReloaded();

        void onCommentsCreated(List list);

        void onCommentsUpdated(List list);

        void onCommentsDeleted(List list);
    }

    void attach(FlowItem flow, FlowListener listener, FlowStateListener stateListener);

    /** Resolves the flow's object; fails when the flow has none. */
    void initialize(ResultCallback<Void> callback);

    /** The flow's activities now, then their changes through the FlowListener. */
    void subscribeActivities(ResultCallback<List<Feed>> callback);

    void release();
}
