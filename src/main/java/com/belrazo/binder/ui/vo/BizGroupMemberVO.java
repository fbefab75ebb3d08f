package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.BizGroupMember;
import app.model2.UserBinder;

/**
 * The ids of a member of a business group.
 */
@Parcel
public class BizGroupMemberVO extends EntityVO {

    public static final String NAME = "BizGroupMemberVO";

    /** A BizGroupMember that holds only the two ids. */
    public BizGroupMember toBizGroupMember() {
        BizGroupMember o = new BizGroupMember();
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
