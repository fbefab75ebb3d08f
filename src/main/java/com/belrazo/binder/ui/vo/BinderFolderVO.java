package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Folder;
import app.model2.UserBinder;

/**
 * The ids of a folder of a binder.
 */
@Parcel
public class BinderFolderVO extends EntityVO {

    public static final String NAME = "BinderFolderVO";

    /** A Folder that holds only the two ids. */
    public Folder toBinderFolder() {
        Folder o = new Folder();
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
