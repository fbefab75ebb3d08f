package app.model2;

import android.text.TextUtils;

import app.callbacks.InitialsCallback;
import app.client.SdkClient;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A person (or a team standing in a member list) as the store holds it: an item of a board, an
 * org, or the user's contact and relation lists. Its own user object is {@code user_id}.
 */
public class User extends BaseObject implements BaseEntity {

    /** user_type values. */
    public static final int USER_TYPE_NORMAL = 0;
    public static final int USER_TYPE_GROUP = 1;

    /** role values: the org's internal members and its clients. */
    public static final int ROLE_INTERNAL = 100;
    public static final int ROLE_CLIENT = 0;

    private int presenceStatus = 0;

    public User() {
    }

    public User(String objectId, String id) {
        super(objectId, id);
    }

    public User(SdkClient client, String objectId, String id) {
        super(client, objectId, id);
    }

    public String getUserId() {
        return super.getString("user_id");
    }

    public String getName() {
        return super.getString("name");
    }

    public String getFirstName() {
        return super.getString("first_name");
    }

    public String getLastName() {
        return super.getString("last_name");
    }

    /** An email given to this object from another source (e.g. the board member of a link); null: the stored one. */
    private String email;

    public String getEmail() {
        return email != null ? email : super.getString("email");
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** An anonymous user (e.g. the actor of a feed posted without a name). */
    public boolean isAnonymous() {
        return super.getBoolean("is_anonymous");
    }

    /** An internal user of an org with live chat (ACD) on: live-chat channels are theirs to pick. */
    public boolean hasAcdAccess() {
        return isInternalUser() && app.workspace.MepCoreManager.getInstance().getGroupManager().getGroup().isAcdEnabled();
    }

    /** Whether this user is asked to sign (FolderManager's sign-required check on a signee's creator). */
    public boolean isSignRequired() {
        return super.getBoolean("is_sign_required");
    }

    /** Left out of invitations and member lists (the server marks it). */
    public boolean isExcluded() {
        return super.getBoolean("is_excluded");
    }

    public String getPhoneNumber() {
        return super.getString("phone_number");
    }

    public String getDisplayPhone() {
        return getPhoneNumber();
    }

    public String getUniqueId() {
        return super.getString("unique_id");
    }

    public String getTitle() {
        return super.getString("title");
    }

    public String getJobTitle() {
        return getTitle();
    }

    public String getWorkTitle() {
        return getTitle();
    }

    /** A short text shown under the name (the title). */
    public String getLabel() {
        return getTitle();
    }

    public String getSecondaryPhoneNumber() {
        return getOfficePhone();
    }

    public boolean isNameVisible() {
        return !super.getBoolean("is_name_hidden");
    }

    public boolean isNameHidden() {
        return !isNameVisible();
    }

    public String getPhone() {
        return getPhoneNumber();
    }

    public String getMobilePhone() {
        return super.getString("mobile_phone_number");
    }

    public String getMobilePhoneNumber() {
        return getMobilePhone();
    }

    public String getOfficePhone() {
        return super.getString("work_phone_number");
    }

    public String getWorkPhoneNumber() {
        return getOfficePhone();
    }

    public String getUsername() {
        return super.getString("username");
    }

    public String getUserName() {
        return getUsername();
    }

    public String getNickname() {
        return super.getString("nickname");
    }

    public String getAccountId() {
        return super.getString("account_id");
    }

    public String getDepartment() {
        return super.getString("department");
    }

    public long getVersion() {
        return super.getLong("version");
    }

    /** The org roles the user holds (items of the org). */
    public List<GroupRole> getGroupRoles() {
        List<GroupRole> roles = new ArrayList<>();
        for (String roleId : super.getStringList("roles")) {
            GroupRole role = new GroupRole();
            role.setObjectId(getOrgId());
            role.setItemId(roleId);
            roles.add(role);
        }
        return roles;
    }

    /** The contact may collaborate even where the org does not enable collaboration. */
    public boolean isCollaboratorEligible() {
        return super.getBoolean("enable_collaboration");
    }

    /** The user's org lets flows branch on conditions (step type 4): its condition rows show. */
    public boolean isConditionalBranchEnabled() {
        return super.getBoolean("enable_conditional_branch");
    }

    public boolean isConditionalStepEnabled() {
        return isConditionalBranchEnabled();
    }

    public boolean isOnline() {
        return super.getBoolean("isonline");
    }

    public boolean isTransactionEnabled() {
        return super.getBoolean("is_transaction_enabled");
    }

    public boolean isBackupHostSupported() {
        return super.getBoolean("is_backup_host_supported");
    }

    public String getOrgId() {
        return super.getString("org_id");
    }

    public String getOrgName() {
        return super.getString("org_name");
    }

    public String getTeamId() {
        return super.getString("team_id");
    }

    public String getGroupId() {
        return super.getString("group_id");
    }

    public String getGroupIdentity() {
        return super.getString("group_id");
    }

    public String getTeamName() {
        return super.getString("team_name");
    }

    public int getUserType() {
        return super.getInt("user_type");
    }

    public int getRole() {
        return super.getInt("role");
    }

    public String getRoleId() {
        return super.getString("role_id");
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public long getLatestTime() {
        return super.getLong("updated_time");
    }

    /** first + last name; the name, email or phone number when those are empty. */
    public String getDisplayName() {
        String email = getEmail();
        return StringUtils.buildDisplayName(getFirstName(), getLastName(), getName(),
                TextUtils.isEmpty(email) ? getPhoneNumber() : email, null);
    }

    public String getFullName() {
        return StringUtils.buildFullName(getFirstName(), getLastName(), getName(), null);
    }

    /** The first name, or the display name when there is none. */
    public String getShortName() {
        String first = getFirstName();
        return TextUtils.isEmpty(first) ? getDisplayName() : first;
    }

    public String getLongName() {
        return getDisplayName();
    }

    public String getNameLabel() {
        return getDisplayName();
    }

    public String getLabelText() {
        return getDisplayName();
    }

    public String getNormalizedLabel() {
        return getLabelText();
    }

    public String getSpacedLabel() {
        return getLabelText();
    }

    public String getVariableReference() {
        return "";
    }

    public String getLabelForInitials(String initials) {
        return initials;
    }

    public String getCompany() { return getString("company"); }

    /** A position given to this object from a list (e.g. the contact row); null: the stored one. */
    private Integer position;

    public int getPosition() { return position != null ? position : getInt("position"); }

    public void setPosition(int position) {
        this.position = position;
    }

    /** The signee this user stands for in a sign file (set by the signer list); null when none. */
    private String elementId;

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    /** The user has a user id (an invitee known only by email or phone has none). */
    public boolean hasUserId() { return !TextUtils.isEmpty(getUserId()); }

    public boolean hasLanguage() { return !TextUtils.isEmpty(getString("language")); }

    public String getSortKey() {
        return StringUtils.buildSortKey(getFirstName(), getLastName(), getEmail(), getPhoneNumber(), getName());
    }

    /** Restriction is a chat member's access type (BoardUser); a plain user is not restricted. */
    public boolean isRestricted() {
        return false;
    }

    /** This user may not record meetings. */
    public boolean isRecordingRestricted() {
        return super.getBoolean("recording_restricted");
    }

    public boolean isMyself() {
        return super.getBoolean("is_myself");
    }

    public boolean isCurrentUser() {
        return isMyself();
    }

    public boolean isGroupType() {
        return getUserType() == USER_TYPE_GROUP;
    }

    public boolean isGroup() {
        return isGroupType();
    }

    public boolean isTeam() {
        return isGroupType();
    }

    public boolean isRole() {
        return super.getBoolean("is_role");
    }

    public boolean isRoleType() {
        return isRole();
    }

    public boolean isInternalUser() {
        return getRole() == ROLE_INTERNAL;
    }

    public boolean isInternal() {
        return isInternalUser();
    }

    public boolean isClient() {
        return !isInternalUser() && !isGroupType();
    }

    public boolean isClientUser() {
        return isClient();
    }

    public boolean isExternal() {
        return super.getBoolean("is_external");
    }

    public boolean isExternalUser() {
        return isExternal();
    }

    public boolean isGuest() {
        return super.getBoolean("is_guest");
    }

    public boolean isDeactivated() {
        return super.getBoolean("is_deactivated");
    }

    public boolean isDisabled() {
        return super.getBoolean("is_disabled");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isRemoved() {
        return isDeleted();
    }

    public boolean isInactive() {
        return super.getBoolean("is_inactive");
    }

    public boolean isActive() {
        return !isDeactivated() && !isDisabled() && !isDeleted();
    }

    /** The signed-in user (its callers name "you" for it, and the other members by name). */
    public boolean isSignedInUser() {
        return isMyself();
    }

    /** The org role looked up for this user (BinderActionUtil.checkAssigneeEligibility sets it). */
    private GroupRole memberRole;

    public GroupRole getMemberRole() {
        return memberRole;
    }

    public void setMemberRole(GroupRole memberRole) {
        this.memberRole = memberRole;
    }

    public boolean isPending() {
        return super.getBoolean("is_pending");
    }

    public boolean isHidden() {
        return super.getBoolean("is_hidden");
    }

    public boolean isVisible() {
        return !isHidden();
    }

    public boolean isDisplayable() {
        return !isHidden();
    }

    public boolean isMember() {
        return super.getBoolean("is_member");
    }

    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    /** A member who may edit the binder's content (besides its owner). */
    public boolean isEditor() {
        return super.getBoolean("is_editor");
    }

    public boolean isBoardUserDeleted() {
        return super.getBoolean("is_board_user_deleted");
    }

    public boolean isDeletedFromBoard() {
        return isBoardUserDeleted();
    }

    /** A member being removed from the board (its board user is deleted). */
    public boolean isPendingRemoval() {
        return isBoardUserDeleted();
    }

    public boolean isPendingDelete() {
        return isPendingRemoval();
    }

    /** A member of a binder (a board user), as opposed to an org user or a contact. */
    public boolean isBinderMember() {
        return this instanceof BoardUser;
    }

    /** Invited and not joined yet. */
    public boolean isInvited() {
        return isPending();
    }

    public boolean hasPhoto() {
        return !TextUtils.isEmpty(super.getString("picture"));
    }

    public int getMemberType() {
        return super.getInt("member_type");
    }

    public String getPicture2x() {
        return super.getString("picture2x");
    }

    public String getPicture4x() {
        return super.getString("picture4x");
    }

    public int getPresenceStatus() {
        return presenceStatus;
    }

    public void setPresenceStatus(int presenceStatus) {
        this.presenceStatus = presenceStatus;
    }

    // ---- avatars: each downloads the picture property to a local file ----

    public void loadOriginalAvatar(BaseObject.Callback listener) {
        loadPicture("picture", listener);
    }

    public void loadSmallAvatar(BaseObject.Callback listener) {
        loadPicture("picture2x", listener);
    }

    public void loadLargeAvatar(BaseObject.Callback listener) {
        loadPicture("picture4x", listener);
    }

    public void loadInitialsAvatar(String initials, BaseObject.Callback listener) {
        loadPicture("initials", listener);
    }

    public void uploadPicture2x(BaseObject.Callback callback) {
        loadPicture("picture2x", callback);
    }

    public void uploadPicture4x(BaseObject.Callback callback) {
        loadPicture("picture4x", callback);
    }

    /** The teams (client groups) the user is in (items of the org). */
    /** The user is in at least one team, so teams can stand in for people (meeting invites). */
    public boolean isTeamSupported() {
        List<UserTeam> teams = getUserTeams();
        return teams != null && !teams.isEmpty();
    }

    public List<UserTeam> getUserTeams() {
        List<UserTeam> teams = new ArrayList<>();
        for (String teamId : super.getStringList("teams")) {
            UserTeam team = new UserTeam(getOrgId(), teamId);
            teams.add(team);
        }
        return teams;
    }

    public boolean isAdmin() {
        return super.getBoolean("is_admin");
    }

    /** A manager of client groups. */
    public boolean isManager() {
        return super.getBoolean("is_manager");
    }

    /** Can be removed from a group by a manager: anyone but the signed-in user. */
    public boolean isRemovable() {
        return !isMyself();
    }

    /** A team member entry of an ACD (routing) team, group type 20 as on UserTeam. */
    public boolean isAcdType() {
        return isGroupType() && super.getInt("group_type") == 20;
    }

    /** The user's presence is not shown to others. */
    public boolean isPresenceHidden() {
        return super.getBoolean("is_presence_hidden");
    }

    public String getAlias() {
        return super.getString("alias");
    }

    public String getNickName() {
        return super.getString("nick_name");
    }

    /** A member of the signed-in user's org (not an external contact). */
    public boolean isOrgMember() {
        return super.getBoolean("is_org_member");
    }

    /** A personal (free) account, not one of an enterprise org (user type 0). */
    public boolean isPersonal() {
        return getUserType() == 0;
    }

    public boolean isBlocked() {
        return super.getBoolean("is_blocked");
    }

    public boolean isPinEnabled() {
        return super.getBoolean("is_pin_enabled");
    }

    public boolean isSsoUser() {
        return super.getBoolean("is_sso_user");
    }

    public String getAddress() {
        return super.getString("address");
    }

    public String getWebsite() {
        return super.getString("website");
    }

    private void loadPicture(String key, BaseObject.Callback listener) {
        super.requestPath(key, UUID.randomUUID().toString(), new InitialsCallback(key, listener));
    }

    /** The key a user is told apart by in a mixed list, as getUniqueId. */
    public String getUniqueKey() {
        return getUniqueId();
    }

    /** An administrator of the org. */
    public boolean isOrgAdmin() {
        return isAdmin();
    }

    /** Sets the presence status read from the user's presence. */
    public void setStatus(int status) {
        setPresenceStatus(status);
    }

    public String getWorkPhone() {
        return getWorkPhoneNumber();
    }

    public boolean isSelf() {
        return isMyself();
    }

    public String getDisplayId() {
        return super.getString("display_id");
    }

    /** The name of the user's team (group). */
    public String getGroupName() {
        return getTeamName();
    }

    public String getMobileNumber() {
        return getMobilePhoneNumber();
    }

    /** Where the contact came from (the social source a channel is created with). */
    public String getFrom() {
        return super.getString("from");
    }

    /** The team the user was picked through; null when picked as a person. */
    protected UserTeam team;

    public void setTeam(UserTeam team) {
        this.team = team;
    }

    /** A team (group) entry that the signed-in user is a member of. */
    public boolean isMyTeamMember() {
        if (!isGroupType()) {
            return false;
        }
        User me = app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (me == null) {
            return false;
        }
        for (UserTeam team : me.getUserTeams()) {
            if (TextUtils.equals(team.getId(), getGroupId())) {
                return true;
            }
        }
        return false;
    }

    /** The user is in a meeting now. */
    public boolean isInMeet() {
        return super.getBoolean("is_in_meet");
    }
}
