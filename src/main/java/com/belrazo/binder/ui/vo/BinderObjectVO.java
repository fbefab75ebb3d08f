package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.BaseObject;
import app.model2.Board;
import app.model2.UserBinder;
import app.model2.WorkflowStep;

/**
 * The ids of a binder object: the binder (board), its user binder or a workflow step.
 */
@Parcel
public class BinderObjectVO extends EntityVO {

    public static final String NAME = "BinderObjectVO";

    /** Same result as copyFrom on a new instance. */
    public static BinderObjectVO from(BaseObject obj) {
        BinderObjectVO vo = new BinderObjectVO();
        vo.copyFrom(obj);
        return vo;
    }

    private boolean signFile;

    public boolean isSignFile() {
        return signFile;
    }

    /** Whether the object is a signature file (opened as one) rather than a plain file. */
    public void setSignFile(boolean signFile) {
        this.signFile = signFile;
    }

    /** A Board that holds only the two ids. */
    public Board toBinderObject() {
        Board o = new Board();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }

    /** A UserBinder that holds only the two ids. */
    public UserBinder toUserBinder() {
        UserBinder o = new UserBinder();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }

    /** A WorkflowStep that holds only the two ids. */
    public WorkflowStep toWorkflowStep() {
        WorkflowStep o = new WorkflowStep();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }
}
