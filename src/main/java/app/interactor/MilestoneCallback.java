package app.interactor;

import java.util.List;

import app.model2.WorkflowMilestone;

/**
 * Told of a flow's milestones as they are added, changed or removed.
 */
public interface MilestoneCallback {
    void onMilestonesAdded(List<WorkflowMilestone> milestones);

    void onMilestonesUpdated(List<WorkflowMilestone> milestones);

    void onMilestonesRemoved(List<WorkflowMilestone> milestones);
}
