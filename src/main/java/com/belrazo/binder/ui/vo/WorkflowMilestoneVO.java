package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;


/**
 * The ids of a milestone of a workflow.
 */
@Parcel
public class WorkflowMilestoneVO extends EntityVO {

    public static final String NAME = "WorkflowMilestoneVO";
}
