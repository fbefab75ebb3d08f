package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.WorkflowMilestone;


/**
 * The ids of a milestone of a workflow.
 */
@Parcel
public class WorkflowMilestoneVO extends EntityVO {

    public static final String NAME = "WorkflowMilestoneVO";

    /** A WorkflowMilestone that holds only the two ids. */
    public WorkflowMilestone toMilestone() {
        WorkflowMilestone o = new WorkflowMilestone();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }
}
