package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Submission;
import app.model2.UserBinder;

/**
 * The ids of a signee of a signature file.
 */
@Parcel
public class BinderSigneeVO extends EntityVO {

    public static final String NAME = "BinderSigneeVO";

    /** A Submission that holds only the two ids. */
    public Submission toBinderSignee() {
        Submission o = new Submission();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }

    /** A UserBinder that holds only the two ids. */
    public UserBinder toUserBinder() {
        UserBinder o = new UserBinder();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }
}
