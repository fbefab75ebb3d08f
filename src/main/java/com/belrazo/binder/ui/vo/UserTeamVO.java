/*
 * Moves a UserTeam's object id and item id into a parcelable value and back.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.UserTeam;

@Parcel
public class UserTeamVO extends EntityVO {

    public static final String NAME = "UserTeamVO";

    /**
     * Produces the same result as new UserTeamVO() followed by copyFrom(obj).
     */
    public static UserTeamVO from(UserTeam obj) {
        UserTeamVO uo = new UserTeamVO();
        uo.setObjectId(obj.getObjectId());
        uo.setItemId(obj.getId());
        return uo;
    }

    public void copyFrom(UserTeam userObj) {
        setObjectId(userObj.getObjectId());
        setItemId(userObj.getId());
    }

    /**
     * The item id set here came from getId() when the value was filled by from or copyFrom.
     */
    public UserTeam toUserTeam() {
        UserTeam uo = new UserTeam();
        uo.setItemId(getItemId());
        uo.setObjectId(getObjectId());
        return uo;
    }
}
