package app.interactor;

import java.util.List;

import app.model2.Feed;
import app.model2.WorkflowStep;

/**
 * The activities of one step of a workflow: the binder's feeds about the step's object.
 */
public interface StepActivityInteractor {
    void attach(WorkflowStep step, ActivityListener listener);

    void loadActivities(ResultCallback<List<Feed>> callback);

    void release();
}
