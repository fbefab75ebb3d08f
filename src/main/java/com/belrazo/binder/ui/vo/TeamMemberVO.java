/*
 * Converts between the OrgUser model and a parcelable value holding only its object id and item
 * id.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.OrgUser;

@Parcel
public class TeamMemberVO extends EntityVO {
    /**
     * The item id is taken from getId().
     */
    public void copyFrom(OrgUser teamMember) {
        setObjectId(teamMember.getObjectId());
        setItemId(teamMember.getId());
    }

    public OrgUser toTeamMember() {
        OrgUser teamMember = new OrgUser();
        teamMember.setItemId(super.getItemId());
        teamMember.setObjectId(super.getObjectId());
        return teamMember;
    }
}
