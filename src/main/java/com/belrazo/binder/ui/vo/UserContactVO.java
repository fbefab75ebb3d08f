package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.UserBinder;

/**
 * The ids of a contact of the user.
 */
@Parcel
public class UserContactVO extends EntityVO {

    public static final String NAME = "UserContactVO";

    /** A UserBinder that holds only the two ids. */
    public UserBinder toUserBinder() {
        UserBinder o = new UserBinder();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }
}
