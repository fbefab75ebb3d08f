package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.BaseObject;

/**
 * The ids of an object of the app (its object id and its own id), to pass it between screens.
 */
@Parcel
public class EntityVO {

    public static final String NAME = "EntityVO";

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

    /** Takes the object id and the id ({@code getId()}, kept as item id) of {@code obj}. */
    public void copyFrom(BaseObject obj) {
        setObjectId(obj.getObjectId());
        setItemId(obj.getId());
    }
}
