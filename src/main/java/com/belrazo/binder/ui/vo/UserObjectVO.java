/*
 * Bridges the User model and a parcelable value holding its object id and item id.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.User;

@Parcel
public class UserObjectVO extends EntityVO {

    public static final String NAME = "UserObjectVO";

    /**
     * Builds a new value with the same two fields that copyFrom would set.
     */
    public static UserObjectVO from(User obj) {
        UserObjectVO uo = new UserObjectVO();
        uo.setObjectId(obj.getObjectId());
        uo.setItemId(obj.getId());
        return uo;
    }

    /**
     * Overwrites both ids from userObj's getObjectId() and getId().
     */
    public void copyFrom(User userObj) {
        setObjectId(userObj.getObjectId());
        setItemId(userObj.getId());
    }

    public User toUserObject() {
        User uo = new User();
        uo.setItemId(getItemId());
        uo.setObjectId(getObjectId());
        return uo;
    }
}
