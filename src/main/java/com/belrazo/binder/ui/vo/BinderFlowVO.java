package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.FlowItem;


/**
 * The ids of a flow item of a binder.
 */
@Parcel
public class BinderFlowVO extends EntityVO {

    public static final String NAME = "BinderFlowVO";

    /** A FlowItem that holds only the two ids. */
    public FlowItem toBinderFlow() {
        FlowItem o = new FlowItem();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }
}
