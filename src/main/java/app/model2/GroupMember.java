package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A member of an org group (a team or the org itself): object = the group, id = the member item.
 */
public class GroupMember extends User implements Parcelable {

    /** group member roles */
    public static final int ROLE_MEMBER = 100;
    public static final int ROLE_ADMIN = 200;

    public GroupMember() {
    }

    public GroupMember(String objectId, String id) {
        super(objectId, id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Only the two ids travel; the member is read again from the store on the other side. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getObjectId());
        dest.writeString(getId());
    }

    public static final Creator<GroupMember> CREATOR = new Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel in) {
            return new GroupMember(in.readString(), in.readString());
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };

    public String getMemberId() {
        return getId();
    }

    public String getGroupId() {
        return getObjectId();
    }

    public void setOrgId(String orgId) {
        setObjectId(orgId);
    }

    public String getGroupName() {
        return super.getString("group_name");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public int getSortWeight() {
        return super.getInt("sort_weight");
    }

    public List<String> getRoles() {
        return super.getStringList("roles");
    }

    public String getAppKey() {
        return super.getString("app_key");
    }

    public String getClientUuid() {
        return super.getString("client_uuid");
    }

    /** The member's first org role (roles holds role item ids of the org); null without one. */
    @Override
    public GroupRole getMemberRole() {
        List<String> roles = getRoles();
        if (roles == null || roles.isEmpty()) {
            return null;
        }
        GroupRole role = new GroupRole();
        role.setObjectId(getObjectId());
        role.setId(roles.get(0));
        return role;
    }

    public boolean isAdmin() {
        return getRole() == ROLE_ADMIN;
    }

    public boolean isNormalUser() {
        return !isAdmin();
    }

    @Override
    public boolean isMember() {
        return !isPending() && !isDeleted();
    }

    public boolean isSelf() {
        return isMyself();
    }

    public boolean isFeatured() {
        return super.getBoolean("is_featured");
    }

    public boolean isManaged() {
        return super.getBoolean("is_managed");
    }

    public boolean isPresenceHidden() {
        return super.getBoolean("is_presence_hidden");
    }

    /** The member's integration account (e-sign) is no longer connected. */
    public boolean isDisconnected() {
        return super.getBoolean("is_disconnected");
    }

    public boolean isRemovable() {
        return !isMyself();
    }
}
