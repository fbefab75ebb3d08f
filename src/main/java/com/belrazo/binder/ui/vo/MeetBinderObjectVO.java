/*
 * Holds the two ids of a meet as a Parcel-annotated value and builds one from a BaseObject.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.BaseObject;

/**
 * The ids of a meet.
 */
@Parcel
public class MeetBinderObjectVO {

    public static final String NAME = "MeetBinderObjectVO";

    private String objectId;
    private String itemId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /** A new one with the ids of {@code meet}. */
    public static MeetBinderObjectVO copyFrom(BaseObject meet) {
        MeetBinderObjectVO vo = new MeetBinderObjectVO();
        vo.setObjectId(meet.getObjectId());
        // The meet's getId is stored as itemId, so the same key pairs the two ids here as in
        // EntityVO.
        vo.setItemId(meet.getId());
        return vo;
    }
}
