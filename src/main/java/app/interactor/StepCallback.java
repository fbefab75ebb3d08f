package app.interactor;

import java.util.List;

import app.model2.WorkflowStep;

/**
 * Told of a flow's steps as they are added, changed or removed.
 */
public interface StepCallback {
    void onStepsAdded(List<WorkflowStep> steps);

    void onStepsUpdated(List<WorkflowStep> steps);

    void onStepsRemoved(List<WorkflowStep> steps);
}
