/*
 * Wraps one of several contact kinds (local, Google, user, group member or workflow role, org
 * unit, team) in one Parcelable holder that a list can split into lettered sections, sort and
 * select. Static factories store the object, set a numeric type code and derive the section letter
 * from a name field. Accessors then branch on the runtime class of the wrapped object to answer
 * name, email, phone and id. Parceling writes the object as a wrapped value object, for user and
 * group-member kinds followed by the position int, and ends with the newlyInvited flag; CREATOR
 * reads back in that same order.
 */
package contact;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.BizGroupUnitVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;

import app.model2.BaseObject;
import app.model2.BizGroupUnit;
import app.model2.BoardUser;
import app.model2.GroupMember;
import app.model2.SessionRoster;
import app.model2.User;
import app.model2.UserTeam;
import app.model2.WorkflowRole;

import app.util2.DisplayNameUtils;

import parcel.ParcelUtil;

import java.util.Locale;

/**
 * <p>ContactInfo is a holder to wrap different type of contact objects in the mobile app.
 * </p>
 */
public class ContactInfo<T> implements Parcelable {
    private boolean selected;
    private boolean selectable = true;
    /**
     * Set only by the factories and never inferred from the object, so a holder built with the
     * constructor alone keeps type 0; group members and workflow roles share 4.
     */
    private int type; // 1 -> LocalContact, 2 -> GoogleContact, 3 -> User, 4 -> GroupMember or WorkflowRole, 5 -> BizGroupUnit, 7 -> UserTeam
    private T object; // One of the contact type listed in the above.
    /**
     * Stays -1 unless a caller assigns it.
     */
    public int sortIndex = -1;
    private boolean checked = false;
    /**
     * Stays at Float.MAX_VALUE unless fromBizGroupMember or fromBizGroupUnit copies the object's
     * own weight.
     */
    private float sortWeight = Float.MAX_VALUE;
    /**
     * Stays -1 unless fromUserObject copies the user's position or CREATOR reads one from the
     * parcel.
     */
    private int position = -1;
    /**
     * An uppercase A to Z letter, "#" for an empty or non-letter name, or "" for org units.
     */
    private String section;
    private boolean newlyInvited = false;

    // Cache for the display name.
    private String displayName;

    /**
     * Only stores the object; type, section, weight and position keep their defaults, so the from*
     * factories are the way to get a typed, sectioned holder.
     */
    public ContactInfo(T object) {
        setObject(object);
    }

    /**
     * The section is the first char of the name, uppercased with Locale.ROOT and kept only if it
     * is A to Z: "bob" gives "B", while "émile" gives "É", which fails the match and becomes "#".
     */
    public static ContactInfo<GoogleContact> fromGoogleContact(GoogleContact c) {
        ContactInfo<GoogleContact> ci = new ContactInfo<>(c);

        String name = c.getName();
        if (TextUtils.isEmpty(name)) {
            ci.setSection("#");
        } else {
            String nn = name.substring(0, 1).toUpperCase(Locale.ROOT);
            if (nn.matches("[A-Z]")) {
                ci.setSection(nn.toUpperCase());
            } else {
                ci.setSection("#");
            }
        }
        ci.setType(2);

        return ci;
    }

    /**
     * Returns what DisplayNameUtils.buildInitials builds from the two parts; formatDisplayName
     * passes null as the last name when it falls back to a single field.
     */
    public static String joinNames(String first, String lastName) {
        return DisplayNameUtils.buildInitials(first, lastName);
    }

    public static ContactInfo<LocalContact> fromLocalContact(LocalContact c) {
        ContactInfo<LocalContact> ci = new ContactInfo<>(c);

        String name = c.getName();
        if (TextUtils.isEmpty(name)) {
            ci.setSection("#");
        } else {
            String nn = name.substring(0, 1).toUpperCase(Locale.ROOT);
            if (nn.matches("[A-Z]")) {
                ci.setSection(nn.toUpperCase());
            } else {
                ci.setSection("#");
            }
        }
        ci.setType(1);

        return ci;
    }

    /**
     * The sort key and then the email are used only when both first and last name are empty; a
     * first name alone is enough. For example, first "", last "", sortKey "" and email "a@b" lead
     * to joinNames("a@b", null).
     */
    public static String formatDisplayName(SessionRoster roster) {
        if (roster == null) {
            return null;
        }
        String firstName = roster.getFirstName();
        String lastName = roster.getLastName();
        String sortKey = roster.getSortKey();
        String email = roster.getEmail();
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            if (TextUtils.isEmpty(sortKey)) {
                return joinNames(email, null);
            } else {
                return joinNames(sortKey, null);
            }
        }
        return joinNames(firstName, lastName);
    }

    /**
     * Takes the section from the member's sort key rather than a display name, and copies its sort
     * weight.
     */
    public static ContactInfo<GroupMember> fromBizGroupMember(GroupMember c) {
        ContactInfo<GroupMember> ci = new ContactInfo<>(c);

        String name = c.getSortKey();
        if (TextUtils.isEmpty(name)) {
            ci.setSection("#");
        } else {
            String nn = name.substring(0, 1).toUpperCase(Locale.ROOT);
            if (nn.matches("[A-Z]")) {
                ci.setSection(nn.toUpperCase());
            } else {
                ci.setSection("#");
            }
        }
        ci.setType(4);
        ci.setSortWeight(c.getSortWeight());

        return ci;
    }

    /**
     * Org units get an empty section instead of "#", and keep their own sort weight.
     */
    public static ContactInfo<BizGroupUnit> fromBizGroupUnit(BizGroupUnit c) {
        ContactInfo<BizGroupUnit> ci = new ContactInfo<>(c);

        ci.setSection("");
        ci.setType(5);
        ci.setSortWeight(c.getSortWeight());

        return ci;
    }

    /**
     * Returns null for null and for any object that is not a User, BizGroupUnit or UserTeam; User
     * is tested first, so an object matching more than one branch takes the user route.
     */
    public static ContactInfo fromContactObject(BaseObject contact) {
        if (contact == null) {
            return null;
        }

        ContactInfo result = null;
        if (contact instanceof User) {
            result = ContactInfo.fromUserObject((User) contact);
        } else if (contact instanceof BizGroupUnit) {
            result = ContactInfo.fromBizGroupUnit((BizGroupUnit) contact);
        } else if (contact instanceof UserTeam) {
            result = ContactInfo.fromUserTeam((UserTeam) contact);
        }
        return result;
    }

    /**
     * Falls back to the email for the section letter when the name is empty, and copies the user's
     * position.
     */
    public static ContactInfo<User> fromUserObject(User c) {
        ContactInfo<User> ci = new ContactInfo<>(c);

        String name = c.getName();
        if (TextUtils.isEmpty(name)) {
            name = c.getEmail();
        }
        if (TextUtils.isEmpty(name)) {
            ci.setSection("#");
        } else {
            String nn = name.substring(0, 1).toUpperCase(Locale.ROOT);
            if (nn.matches("[A-Z]")) {
                ci.setSection(nn.toUpperCase());
            } else {
                ci.setSection("#");
            }
        }
        ci.setType(3);
        ci.setPosition(c.getPosition());

        return ci;
    }

    /**
     * Sections by group name and sets type 7; weight and position keep their defaults.
     */
    public static ContactInfo<UserTeam> fromUserTeam(UserTeam c) {
        ContactInfo<UserTeam> ci = new ContactInfo<>(c);

        String name = c.getGroupName();
        if (TextUtils.isEmpty(name)) {
            ci.setSection("#");
        } else {
            String nn = name.substring(0, 1).toUpperCase(Locale.ROOT);
            if (nn.matches("[A-Z]")) {
                ci.setSection(nn.toUpperCase());
            } else {
                ci.setSection("#");
            }
        }
        ci.setType(7);

        return ci;
    }

    /**
     * Uses the label text for the section and type 4, the same code as group members, so only an
     * instanceof test tells the two apart.
     */
    public static ContactInfo<WorkflowRole> fromInvitee(WorkflowRole c) {
        ContactInfo<WorkflowRole> ci = new ContactInfo<>(c);

        String name = c.getLabelText();
        if (TextUtils.isEmpty(name)) {
            ci.setSection("#");
        } else {
            String nn = name.substring(0, 1).toUpperCase(Locale.ROOT);
            if (nn.matches("[A-Z]")) {
                ci.setSection(nn.toUpperCase());
            } else {
                ci.setSection("#");
            }
        }
        ci.setType(4);

        return ci;
    }

    /** Wraps a contact of any known kind, as the matching from* factory does. */
    public static ContactInfo<User> wrap(User c) {
        return fromUserObject(c);
    }

    public static ContactInfo<WorkflowRole> wrap(WorkflowRole c) {
        return fromInvitee(c);
    }

    public static ContactInfo<LocalContact> wrap(LocalContact c) {
        return fromLocalContact(c);
    }

    public static ContactInfo<GoogleContact> wrap(GoogleContact c) {
        return fromGoogleContact(c);
    }

    /** A user or team of another kind (a board's team entry, a UserTeam): fromContactObject. */
    public static ContactInfo wrap(BaseObject c) {
        // Overloads are picked by static type, so a User held in a BaseObject variable lands here
        // and fromContactObject still routes it to fromUserObject.
        return fromContactObject(c);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setNewlyInvited(boolean newlyInvited) {
        this.newlyInvited = newlyInvited;
    }

    public void setSortWeight(float sortWeight) {
        this.sortWeight = sortWeight;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setObject(T object) {
        this.object = object;
    }

    /**
     * Null for any non-User object, including teams and units.
     */
    public User getUserObject() {
        if (this.object instanceof User) {
            return (User) object;
        }
        return null;
    }

    /**
     * Get the display name of the contact.
     * The naming priority details can refer to {@link DisplayNameUtils#getContactName(User)}
     *
     * @return the display name of the contact
     */
    public String getDisplayName() {
        // Only a non-null result is cached: if a getter below returns null, the name is computed
        // again on the next call. setObject does not clear this cache.
        if (displayName != null) {
            return displayName;
        }

        // A null object caches "" so later calls skip the type checks.
        if (this.object == null) {
            displayName = "";
        } else if (this.object instanceof User) {
            displayName = DisplayNameUtils.getContactName((User) object);
        } else if (this.object instanceof UserTeam) {
            displayName = ((UserTeam) object).getGroupName();
        } else if (object instanceof BizGroupUnit) {
            displayName = ((BizGroupUnit) object).getName();
        } else if (object instanceof LocalContact) {
            displayName = ((LocalContact) object).getName();
        } else if (object instanceof GoogleContact) {
            displayName = ((GoogleContact) object).getName();
        } else {
            // Any unlisted kind, such as a workflow role or group member unless it is also one of
            // the listed types, falls back to toString.
            displayName = this.object.toString();
        }

        return displayName;
    }

    /**
     * Returns "" for teams, units and roles, while getCompany returns null for non-users, so
     * callers handle both empty forms.
     */
    public String getEmail() {
        if (object instanceof User) {
            return ((User) object).getEmail();
        } else if (object instanceof LocalContact) {
            return ((LocalContact) object).getEmail();
        } else if (object instanceof GoogleContact) {
            return ((GoogleContact) object).getEmail();
        }
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only users can be active; every other kind reports false.
     */
    public boolean isActive() {
        if (object instanceof User) {
            return ((User) object).isActive();
        }
        return false;
    }

    public String getCompany() {
        if (object instanceof User) {
            return ((User) object).getCompany();
        }
        return null;
    }

    /**
     * Counts a team by its member count and treats any other kind as one person.
     */
    public int getTeamSize() {
        if (object instanceof UserTeam) {
            return ((UserTeam) object).getMemberCount();
        }
        return 1;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns "" for any kind other than User or LocalContact.
     */
    public String getPhoneNumber() {
        if (object instanceof User) {
            return ((User) object).getPhoneNumber();
        } else if (object instanceof LocalContact) {
            return ((LocalContact) object).getPhoneNum();
        }
        return "";
    }

    public String getUserId() {
        if (this.object == null) {
            return null;
        }
        // Checked before the type branches, so a group-type board user yields its statistics id
        // and never reaches the User branch below.
        if (this.object instanceof BoardUser && ((BoardUser) object).isGroupType()) {
            return ((BoardUser) object).getStatistics().getId();
        }

        // Not a group member: resolve the id by the object type.
        if (this.object instanceof User) {
            return ((User) this.object).getUserId();
        } else if (this.object instanceof UserTeam) {
            return ((UserTeam) this.object).getGroupId();
        } else if (this.object instanceof LocalContact) {
            return ((LocalContact) this.object).getUserId();
        }
        return null;
    }

    public T getObject() {
        return object;
    }

    /**
     * Returns the same field as getObject.
     */
    public T getObj() {
        return object;
    }

    /** The wrapped contact (getObject), as the action screens name it. */
    public T getData() {
        return object;
    }

    @Override
    public String toString() {
        // Calls getDisplayName, so printing a holder also fills the display-name cache.
        return "ContactInfo{" +
                "displayName=" + getDisplayName() +
                ", newlyInvited=" + isNewlyInvited() +
                 '}';
    }

    /**
     * Rebuilds the holder through the same factories, so type and section are derived again;
     * selected, checked, sortIndex and section overrides are not carried across.
     */
    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        @SuppressWarnings("unchecked")
        public ContactInfo createFromParcel(Parcel source) {
            Object o = ParcelUtil.unwrap(source.readParcelable(this.getClass().getClassLoader()));

            ContactInfo ci = null;
            if (o instanceof WorkflowRole) {
                ci = ContactInfo.fromInvitee((WorkflowRole) o);
            } else if (o instanceof BinderMemberVO) {
                ci = ContactInfo.fromUserObject(((BinderMemberVO) o).toBinderMember());
                // Reads position only for the three kinds whose writer wrote it, matching
                // writeToParcel; this overrides the position fromUserObject copied from the
                // converted user.
                ci.setPosition(source.readInt());
            } else if (o instanceof UserObjectVO) {
                ci = ContactInfo.fromUserObject(((UserObjectVO) o).toUserObject());
                ci.setPosition(source.readInt());
            } else if (o instanceof BizGroupUnitVO) {
                ci = ContactInfo.fromBizGroupUnit(((BizGroupUnitVO) o).toBizGroupUnit());
            } else if (o instanceof BizGroupMemberVO) {
                ci = ContactInfo.fromBizGroupMember(((BizGroupMemberVO) o).toBizGroupMember());
                ci.setPosition(source.readInt());
            } else if (o instanceof GoogleContact) {
                ci = ContactInfo.fromGoogleContact((GoogleContact) o);
            }  else if (o instanceof LocalContact) {
                ci = ContactInfo.fromLocalContact((LocalContact) o);
            } else if (o instanceof UserTeamVO) {
                ci = ContactInfo.fromUserTeam(((UserTeamVO) o).toUserTeam());
            }

            // When no branch matches, ci stays null, createFromParcel returns null and the flag
            // int is not read.
            if (ci != null) {
                ci.newlyInvited = source.readInt() == 1;
            }

            return ci;
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Branch order matters: the first matching instanceof wins, so GroupMember, WorkflowRole and
     * BoardUser are tested before the broader User case.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (object instanceof BizGroupUnit) {
            BizGroupUnitVO vo = new BizGroupUnitVO();
            vo.copyFrom((BizGroupUnit) object);
            dest.writeParcelable(ParcelUtil.wrap(vo), flags);
        } else if (object instanceof GroupMember) {
            BizGroupMemberVO vo = new BizGroupMemberVO();
            vo.copyFrom((GroupMember) object);
            dest.writeParcelable(ParcelUtil.wrap(vo), flags);
            // Position follows the object only for group members, board users and users; CREATOR
            // reads it back in exactly these cases.
            dest.writeInt(position);
        } else if (object instanceof WorkflowRole) {
            dest.writeParcelable(ParcelUtil.wrap((WorkflowRole) object), flags);
        } else if (object instanceof BoardUser) {
            BinderMemberVO vo = new BinderMemberVO();
            vo.copyFrom((BoardUser) object);
            dest.writeParcelable(ParcelUtil.wrap(vo), flags);
            dest.writeInt(position);
        } else if (object instanceof User) {
            UserObjectVO vo = new UserObjectVO();
            vo.copyFrom((User) object);
            dest.writeParcelable(ParcelUtil.wrap(vo), flags);
            dest.writeInt(position);
        } else if (object instanceof GoogleContact) {
            dest.writeParcelable(ParcelUtil.wrap((GoogleContact) object), flags);
        } else if (object instanceof LocalContact) {
            dest.writeParcelable(ParcelUtil.wrap((LocalContact) object), flags);
        } else if (object instanceof UserTeam) {
            UserTeamVO vo = new UserTeamVO();
            vo.copyFrom((UserTeam) object);
            dest.writeParcelable(ParcelUtil.wrap(vo), flags);
        }

        // Written last for every kind, matching the final read in CREATOR.
        dest.writeInt(newlyInvited ? 1 : 0);
    }

    public boolean isNewlyInvited() {
        return newlyInvited;
    }
}
