package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;


/**
 * The ids of a flow item of a binder.
 */
@Parcel
public class BinderFlowVO extends EntityVO {

    public static final String NAME = "BinderFlowVO";
}
