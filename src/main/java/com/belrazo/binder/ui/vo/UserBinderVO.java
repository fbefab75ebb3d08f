/*
 * Carries a UserBinder's object id and item id in parcelable form, with conversions in both
 * directions.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.UserBinder;

@Parcel
public class UserBinderVO extends EntityVO {
    public static final String NAME = "UserBinderVO";

    public UserBinderVO() {}

    /**
     * Arguments run objectId then itemId, the reverse of the order the parcel wrapper writes them.
     */
    public UserBinderVO(String objectId, String itemId) {
        this.setObjectId(objectId);
        this.setItemId(itemId);
    }

    /**
     * Same result as new UserBinderVO() followed by copyFrom(ub).
     */
    public static UserBinderVO fromUserBinder(UserBinder ub) {
        UserBinderVO ubvo = new UserBinderVO();
        ubvo.copyFrom(ub);
        return ubvo;
    }

    public void copyFrom(UserBinder userBinder) {
        setObjectId(userBinder.getObjectId());
        setItemId(userBinder.getId());
    }

    /**
     * Builds a new UserBinder holding only the two ids.
     */
    public UserBinder toUserBinder() {
        UserBinder ub = new UserBinder();
        ub.setObjectId(getObjectId());
        ub.setItemId(getItemId());
        return ub;
    }
}
