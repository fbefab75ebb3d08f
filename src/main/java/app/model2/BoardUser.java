package app.model2;

import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

public class BoardUser extends User {

	private String nameOverride = null;

    private boolean boardUserDeleted;

    private UserTeam statistics;

    private Long cachedLatestTime;

    private int order = 0;

    @Deprecated
    public BoardUser() {
    }


    public BoardUser(String requestIdentifier,String id){
        super(requestIdentifier,id);
        // placeholder ids of the form "${...}" are kept as the display name
        if(id != null && id.startsWith("${") && id.endsWith("}")){
            nameOverride = id;
        }
    }

    private int getAccessType() {
        return super.getInt("access_type");
    }

    public long getInvitedTime() {
        return getLong("invited_time");
    }

    public long getLastAccessedTime() {
        return super.getLong("last_accessed_time");
    }

    public int getRequestingUserStatus() {
        return getInt("requesting_user_status");
    }

    public int getType() {
        return getInt("type");
    }

    public boolean isHost() {
        return getBoolean("is_host");
    }

    /** The signed-in user owns the board. */
    public boolean isSelfOwner() {
        return isMyself() && isOwner();
    }

    public boolean isTeamMember() {
        return isFromTeam();
    }

    /** The member can still be reached in the chat: not removed and not deactivated. */
    public boolean isAccessible() {
        return !isBoardUserDeleted() && !isDeactivated();
    }

    public boolean isInvitePending() {
        return getStatus() == 10;
    }

    public boolean isVerified() {
        return getBoolean("is_verified");
    }

    /** The name to show when the user has none: the email, else the phone number. */
    public String getFallbackName() {
        String email = getEmail();
        return TextUtils.isEmpty(email) ? getPhoneNumber() : email;
    }

    public User getUser() {
        return this;
    }

    public int getRoleType() {
        return getInt("role_type");
    }

    public int getOrder() {
        return order;
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public UserTeam getStatistics() {
        if (statistics == null) {
            statistics = new UserTeam(getContext(), getId());
        }
        return statistics;
    }

    public String getIdentifier() {
        if (isGroupType()) {
            return getGroupId();
        }
        return getDisplayName();
    }



    /** The member's answer to the meet invite, once fetched for the member list; null: not known. */
    private Integer rsvpStatus;

    public Integer getRsvpStatus() {
        return rsvpStatus;
    }

    public void setRsvpStatus(Integer rsvpStatus) {
        this.rsvpStatus = rsvpStatus;
    }

    /** The team id for a team entry, the user id otherwise. */
    public String getTeamIdOrUserId() {
        return isGroupType() ? getGroupId() : getUserId();
    }

    public List<String> getTeams() {
        return super.getStringList("teams");
    }

    public int getMemberCount() {
        return getStatistics() == null ? 0 : getStatistics().getMemberCount();
    }

    public String getTeamName() {
        return super.getString("team_name");
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }

    public boolean hasClientInFlexibleTeam() {
        return super.getBoolean("has_client_in_flexible_team");
    }

    public boolean isOwnerDelegate() {
        return super.getBoolean("is_owner_delegate");
    }

    public boolean isBoardUserDeleted() {
        if (!boardUserDeleted) {
            boardUserDeleted = getBoolean("is_board_user_deleted");
        }
        return boardUserDeleted;
    }

    public boolean isAccessTypeRestricted() {
        return getAccessType() == 200;
    }

    /** A restricted member (access type 200). */
    public boolean isRestricted() {
        return isAccessTypeRestricted();
    }

    public boolean isFromTeam() {
        return super.getBoolean("is_from_team");
    }

    public boolean isGroupStatusPending() {
        return getUserGroupStatus() == 30;
    }

    @Override
    public long getLatestTime() {
        if (cachedLatestTime == null) {
            if (isGroupType()) {
                cachedLatestTime = getStatistics().getSequence();
            } else {
                cachedLatestTime = super.getLatestTime();
            }
        }
        return cachedLatestTime;
    }

    public boolean isOwnerRoleTwo() {
        return super.getUserType() == 2;
    }

    @Override
    public void setId(String id) {
        super.setId(id);
        if (id != null && id.startsWith("${") && id.endsWith("}")) {
            nameOverride = id;
        }
    }

    /** A role placeholder ("${Role}") that no user fills yet. */
    public boolean isUnassigned() {
        String id = getUserId();
        return id != null && id.startsWith("${") && id.endsWith("}");
    }

    /** No user is resolved for it yet: a role placeholder (isUnassigned). */
    public boolean isUnresolved() {
        return isUnassigned();
    }

    public boolean isAccessTypeThreeHundred() {
        if (isGroupType()) {
            return false;
        }
        return getAccessType() == 300;
    }

    @Override
    public String getGroupId() {
        return super.getString("group_id");
    }

    public boolean isTransactionEnabled() {
        return isMember() && isAccessTypeThreeHundred();
    }

    public boolean isGroupType() {
        return getUserType() == USER_TYPE_GROUP;
    }

    /** A group entry that is a member of the board. */
    public boolean isGroupMember() {
        return isGroupType() && isMember();
    }

    public boolean isGroupBoardUserDeleted() {
        return isGroupType() && isBoardUserDeleted();
    }

    /** A team entry whose team is one of the current user's teams. */
    public boolean isCurrentUserInTeam() {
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

    @Override
    public String getDisplayName() {
        if (TextUtils.isEmpty(nameOverride)) {
            return super.getDisplayName();
        }
        return nameOverride;
    }

    /** The email, phone number and id the member is shown with (display_* properties). */
    public String getDisplayEmail() {
        return super.getString("display_email");
    }

    public String getDisplayPhoneNumber() {
        return super.getString("display_phone_number");
    }

    public String getDisplayId() {
        return super.getString("display_id");
    }

    public boolean isAccessTypeOne() {
        return getAccessType() == 100;
    }

    public String getNameOverride() {
        return nameOverride;
    }

    public void setNameOverride(String name) {
        nameOverride = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }



    @Override
    public boolean isSignedInUser() {
        if (isGroupType()) {
            return false;
        }
        return super.isSignedInUser();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null 
                || getClass() != obj.getClass()) {
            return false;
        }

        BoardUser user = (BoardUser) obj;
        if(this.isGroupType() && user.isGroupType()) {
            if (Objects.equals(getGroupId(), user.getGroupId())) {
                return true;
            }
        } else {
            if (!TextUtils.isEmpty(nameOverride) && Objects.equals(nameOverride, user.getNameOverride())) {
                return true;
            }
        }
        if (super.equals(obj)) {
            return true;
        }
        return false;
    }

    @Override
    public String getGroupIdentity() {
        if (getUserType() == 4) {
            return super.getString("org_id");
        }
        return super.getString("board_user_group_id");
    }

    @Override
    public boolean isDeletedFromBoard() {
        return isBoardUserDeleted() && isDisplayable();
    }

    public int getAosm() {
        return getInt("aosm");
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public long getFirstUnreadFeedTimestamp() {
        return super.getLong("first_unread_feed_timestamp");
    }

    public int getUserGroupStatus() {
        return super.getInt("user_group_status");
    }

    

    /** The team this member stands for (a team-type member). */
    public UserTeam getTeam() {
        return getStatistics();
    }

    public boolean isPendingInvite() {
        return isInvitePending();
    }

    /** A team member whose team has no members. */
    public boolean isTeamEmpty() {
        return getMemberCount() == 0;
    }

    /** The board this member belongs to. */
    public Board getBoard() {
        return new Board(getObjectId());
    }

    public boolean isSelf() {
        return isMyself();
    }

    public boolean hasEmail() {
        return !TextUtils.isEmpty(getEmail());
    }

    /** The member count of the team this member stands for. */
    public int getTeamMemberCount() {
        return getMemberCount();
    }

    public String getPhoneNum() {
        return getPhoneNumber();
    }

    public boolean isInvited() {
        return isInvitePending();
    }

    /** A team-type member whose team is disabled. */
    public boolean isGroupDisabled() {
        return isTeamDisabled();
    }

    /** The member's org role may not be given steps (set by BinderActionUtil.checkAssigneeEligibility). */
    public boolean isNotAssignable() {
        GroupRole role = getMemberRole();
        return role != null && !role.isAssignable();
    }

    /** The member is shown with an email (display_email). */
    public boolean isEmailVisible() {
        return !TextUtils.isEmpty(getDisplayEmail());
    }

    public String getMemberId() {
        return getId();
    }

    /** The team (group) this member stands for. */
    public UserTeam getGroup() {
        return getStatistics();
    }

    /** A bot member of the board. */
    public boolean isBot() {
        return super.getBoolean("is_bot");
    }

    /** An owner or an editor (admin role) of the board. */
    public boolean hasAdminRole() {
        return isOwner() || isEditor();
    }

    /** A team entry whose team was disabled. */
    public boolean isTeamDisabled() {
        return isGroupType() && getTeam() != null && getTeam().getBoolean("is_disabled");
    }

    /** Invited by email only: the invitee has no account yet. */
    public boolean isEmailOnly() {
        return getBoolean("is_email_only");
    }

    /** Joined through a social (messaging app) account. */
    public boolean isSocialUser() {
        return getBoolean("is_social_user");
    }

    /** A team entry whose team was deleted. */
    public boolean isGroupRemoved() {
        return isGroupType() && getTeam() != null && getTeam().getBoolean("is_deleted");
    }

    /** A member who joins meetings through an outside cloud meeting service. */
    public boolean isCloudMeetingUser() {
        return getBoolean("is_cloud_meeting_user");
    }

    /** The member's sequence in the board. */
    public long getSequence() {
        return getLong("sequence");
    }
}
