package model;

import app.model2.BaseObject;

/** The object a feed relates to (the item a to-do attachment feed was made for). */
public class RelatedObject extends BaseObject {

    public RelatedObject(String objectId, String id) {
        super(objectId, id);
    }

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }
}
