package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;


/**
 * The ids of a workflow of a binder.
 */
@Parcel
public class BinderWorkflowVO extends EntityVO {

    public static final String NAME = "BinderWorkflowVO";
}
