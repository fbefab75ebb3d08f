package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.BaseObject;
import app.model2.BoardUser;
import app.model2.UserBinder;

/**
 * The ids of a member of a binder.
 */
@Parcel
public class BinderMemberVO extends EntityVO {

    public static final String NAME = "BinderMemberVO";

    /** Same result as copyFrom on a new instance. */
    public static BinderMemberVO from(BaseObject obj) {
        BinderMemberVO vo = new BinderMemberVO();
        vo.copyFrom(obj);
        return vo;
    }

    /** A BoardUser that holds only the two ids. */
    public BoardUser toBinderMember() {
        BoardUser o = new BoardUser();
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
