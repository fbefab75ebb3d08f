package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Board;
import app.model2.WorkflowStep;

/**
 * The ids of a step of a workflow.
 */
@Parcel
public class WorkflowStepVO extends EntityVO {

    public static final String NAME = "WorkflowStepVO";

    /** A WorkflowStep that holds only the two ids. */
    public WorkflowStep toWorkflowStep() {
        WorkflowStep o = new WorkflowStep();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }

    /** A Board that holds only the two ids. */
    public Board toBinderObject() {
        Board o = new Board();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }
}
