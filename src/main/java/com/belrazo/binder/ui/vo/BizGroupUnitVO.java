package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.BizGroupUnit;

/**
 * The ids of a unit of a business group.
 */
@Parcel
public class BizGroupUnitVO extends EntityVO {

    public static final String NAME = "BizGroupUnitVO";

    /** A BizGroupUnit that holds only the two ids. */
    public BizGroupUnit toBizGroupUnit() {
        BizGroupUnit o = new BizGroupUnit();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }
}
