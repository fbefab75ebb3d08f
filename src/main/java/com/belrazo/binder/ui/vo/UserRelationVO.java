/*
 * Converts a BinderInfo to and from a parcelable value holding its object id and item id.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.BinderInfo;

@Parcel
public class UserRelationVO extends EntityVO {

    public static final String NAME = "UserRelationVO";

    /**
     * Equivalent to creating a blank value and calling copyFrom(b).
     */
    public static UserRelationVO from(BinderInfo b) {
        UserRelationVO uo = new UserRelationVO();
        uo.setObjectId(b.getObjectId());
        uo.setItemId(b.getId());
        return uo;
    }

    public void copyFrom(BinderInfo userObj) {
        setObjectId(userObj.getObjectId());
        setItemId(userObj.getId());
    }

    public BinderInfo toUserRelation() {
        // BinderInfo's constructor takes objectId first, then itemId.
        BinderInfo uo  = new BinderInfo(getObjectId(), getItemId());
        return uo;
    }
}
