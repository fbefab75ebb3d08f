package app.model2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.Response;

import app.callbacks.InitialsCallback;

import app.interactor.BrandingInteractorImpl;
import app.interactor.PresenceInteractor;

/**
 * Chat-side view of the current user record. Most getters read one named field through the
 * inherited typed accessors. Some getters cache the value after the first read.
 */
public class ChatConfig extends User {

    private String userId;
    private Integer memberType;

    /** The user's object: the context of the user's sessions (userboards). */
    public String getSessionContext() {
        return getObjectId();
    }

    public String getCurrentUserId() {
        return getUserId();
    }

    public boolean isVerified() {
        return super.getBoolean("is_verified");
    }

    public boolean isRestricted() {
        return super.getBoolean("is_restricted");
    }

    public boolean isOffline() {
        return offline;
    }

    public long getLastLoadedTime() {
        return super.getLong("last_loaded_time");
    }

    /** When the user's lists were last loaded: items enabled later count as new (the home badge). */
    public long getSyncTime() {
        return getLastLoadedTime();
    }

    public String getTimeZoneId() {
        return super.getString("timezone");
    }

    /** The org brands the phone app: the dashboard's quick-link cards use their branded layouts. */
    public boolean isPhoneBrandingEnabled() {
        return super.getBoolean("enable_phone_branding");
    }

    public boolean isOtherIntegrationAppsEnabled() {
        return super.getBoolean("enable_other_integration_apps");
    }

    public boolean isIntegrationEnabled() {
        return super.getBoolean("enable_integration");
    }

    public boolean isVariableHighlightEnabled() {
        return super.getBoolean("enable_variable_highlight");
    }

    public boolean isInvitationMessageEnabled() {
        return super.getBoolean("enable_invitation_message");
    }

    public boolean isCollaborationEnabled() {
        return super.getBoolean("enable_collaboration");
    }

    public boolean isRecordingMeetingsEnabled() {
        return super.getBoolean("enable_meeting_recording");
    }

    /** The org has turned off live meetings (only scheduled ones remain). */
    public boolean isLiveMeetDisabled() {
        return super.getBoolean("disable_live_meet");
    }

    /** The organization lets assignees decline actions (an action's "enable_decline"). */
    public boolean isAllowDeclineEnabled() {
        return super.getBoolean("enable_decline");
    }

    /** The organization lets its members save actions as templates. */
    public boolean isTemplateEnabled() {
        return super.getBoolean("enable_template");
    }

    /** The organization is on a premium plan (extra action options). */
    public boolean isPremium() {
        return super.getBoolean("is_premium");
    }

    /** The org signs its users in through single sign-on. */
    public boolean isSsoEnabled() {
        return super.getBoolean("enable_sso");
    }

    /** The org has teams (groups of members). */
    public boolean isTeamsEnabled() {
        return super.getBoolean("enable_teams");
    }

    /** A public organization: its type-10 to-dos are not edited by members. */
    public boolean isPublic() {
        return super.getBoolean("is_public");
    }

    /** The same rule as isPublic, under the name the to-do screen reads. */
    public boolean hasRestrictedTodos() {
        return isPublic();
    }

    /** The user has full access to the org's to-dos (not only to those of type 0). */
    public boolean hasFullAccess() {
        return super.getBoolean("has_full_access");
    }

    public boolean isMemberEditEnabled() {
        return super.getBoolean("enable_member_edit");
    }

    public String getLegalName() {
        return super.getString("legal_name");
    }

    @Override
    public String getTitle() {
        return super.getString("title");
    }

    public String getBusyTime() {
        return super.getString("busy_time");
    }

    public String getOooBackupUserId() {
        return this.getString("ooo_backup_user_id");
    }

    /**
     * Builds a presence update from the JSON string stored in "ooo_detail". If that field is empty
     * or missing, the update comes back with nothing set. Missing numeric keys read as 0 through
     * optLong. Malformed JSON is rethrown as an unchecked RuntimeException.
     */
    public PresenceInteractor.PresenceUpdate getOooDetail() {
        String json = this.getString("ooo_detail");
        PresenceInteractor.PresenceUpdate update = new PresenceInteractor.PresenceUpdate();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                long startTime = obj.optLong("ooo_start_time");
                long endTime = obj.optLong("ooo_end_time");
                String backupUserId = obj.optString("ooo_backup_user_id");
                String hint = obj.optString("ooo_message");
                update.setStartTime(startTime);
                update.setEndTime(endTime);
                update.setMessage(hint);

                // Only the first element of the repeated range is read. Its start and end go in as
                // a two-element array {start, end}.
                JSONArray array = obj.optJSONArray("ooo_repeated_range");
                if (array != null) {
                    JSONObject object = array.optJSONObject(0);
                    if (object != null) {
                        startTime = object.optLong("ooo_start_time");
                        endTime = object.optLong("ooo_end_time");
                        update.setRecurringDateRange(new long[]{startTime, endTime});
                    }
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return update;
    }

    public long getOooEndTime() {
        return this.getLong("ooo_end_time");
    }

    public PresenceInteractor.MessageData getOooMessage() {
        return PresenceInteractor.MessageData
                .parse(this.getString("ooo_message"));
    }

    @Override
    public String getOrgName() {
        // A non-empty branding brand name takes precedence over the stored "org_name". The
        // interactor is created for this call only and reset before any value is returned.
        BrandingInteractorImpl companyBrandingInteractor = new BrandingInteractorImpl();
        String orgName = companyBrandingInteractor.getBrandingString("OrgConfig_BrandName", null);
        companyBrandingInteractor.reset();
        if (!TextUtils.isEmpty(orgName)) {
            return orgName;
        }
        return super.getString("org_name");
    }

    public Group2 getOrg() { return app.workspace.MepCoreManager.getInstance().getGroupManager().getGroup(); }

    /** The organization hides its members from each other (privacy mode). */
    public boolean isPrivacyMode() { return super.getBoolean("privacy_mode"); }

    /** Support files of templates are not shown to the org's users. */
    public boolean isSupportFilesHidden() { return super.getBoolean("hide_support_files"); }

    public boolean isImageSignEnabled() { return super.getBoolean("image_sign_enabled"); }

    public long getOooStartTime() {
        return this.getLong("ooo_start_time");
    }

    public String getQrToken() {
        return this.getString("qr_token");
    }

    public long getAppproxyServerTime() {
        return this.getLong("appproxy_server_time");
    }

    @Override
    public String getPicture2x() {
        return super.getString("picture2x");
    }

    public String getSignature() {
        return super.getString("signature");
    }

    @Override
    public String getPicture4x() {
        return super.getString("picture4x");
    }

    public int getSignatureStyle() {
        return this.getInt("signature_style");
    }

    /**
     * Each id in "teams" becomes a UserTeam whose object id is the signed-in user's. A missing
     * list gives an empty list, never null.
     */
    public List<UserTeam> getTeams() {
        List<UserTeam> teams = new ArrayList<>();
        List<String> list = super.getList("teams");
        if (list != null) {
            UserTeam team;
            for (String id : list) {
                team = new UserTeam();
                team.setId(id);
                team.setObjectId(client.getUserObjectId());
                teams.add(team);
            }
        }
        return teams;
    }

    public long getTimelineBottomFeedTimestamp() {
        return super.getLong("timeline_bottom_feed_timestamp");
    }

    public long getNotificationAccessedTime() {
        return this.getLong("notification_accessed_time");
    }

    /** When the user last saw the notifications list. */
    public long getLastReadTime() {
        return getNotificationAccessedTime();
    }

    /** The signed-in user's object (relations of the user live under it). */
    public String getMyUser() {
        return getObjectId();
    }

    @Override
    public int getPresenceStatus() {
        // A stored value of 666 defers to the inherited presence status. Every other value,
        // including 0, is returned as stored.
        int ps = this.getInt("presence_status");
        return ps == 666 ? super.getPresenceStatus() : ps;
    }

    public String getCurrentUserToken() {
        return super.getString("current_user_token");
    }

    @Override
    public String getName() {
        return super.getString("name");
    }

    public boolean hasInitials() {
        return super.getBoolean("has_initials");
    }

    public boolean hasSignature() {
        return super.getBoolean("has_signature");
    }

    public boolean isGuest() {
        // Guest means member type 3.
        return getMemberType() == 3;
    }

    @Override
    public int getMemberType() {
        // The boxed Integer uses null for "not read yet". After the first read, later changes to
        // "member_type" are not seen by this instance.
        if (memberType == null) {
            memberType = this.getInt("member_type");
        }
        return memberType;
    }

    @Override
    public String getUserId() {
        // The id is cached once non-empty. While it is empty, "user_id" is read again on every
        // call.
        if (TextUtils.isEmpty(userId)) {
            userId = this.getString("user_id");
        }
        return userId;
    }

    @Override
    public boolean isMyself() {
        return super.getBoolean("is_myself");
    }

    @Override
    public String getUniqueId() {
        return super.getString("unique_id");
    }

    @Override
    public String getOrgId() {
        return super.getString("org_id");
    }

    @Override
    public boolean isDisabled() {
        return super.getBoolean("is_disabled");
    }

    @Override
    public void uploadPicture2x(Callback callback) {
        // Each upload gets a fresh random UUID. The response is closed only after the base
        // callback has handled it.
        String uuid = UUID.randomUUID().toString();
        super.uploadFile("picture2x", uuid, new InitialsCallback("picture2x", callback) {
            @Override
            public void onResponse(Response response, String requestId) {
                super.onResponse(response, requestId);
                response.close();
            }
        });
    }

    @Override
    public void uploadPicture4x(Callback callback) {
        String uuid = UUID.randomUUID().toString();
        super.uploadFile("picture4x", uuid, new InitialsCallback("picture4x", callback) {
            @Override
            public void onResponse(Response response, String requestId) {
                super.onResponse(response, requestId);
                response.close();
            }
        });
    }

    /**
     * With no org id the answer is false, and the client is not asked. Otherwise the credential is
     * checked under the org id with an empty second argument.
     */
    public boolean hasReadReceipt() {
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            return false;
        }
        return client.getBooleanProperty(orgId, "", "has_read_receipt");
    }

    public int getBadgeNumberActive() {
        return this.getInt("badge_number_active");
    }

    /**
     * Each listed id becomes a GroupRole scoped to this user's org id.
     */
    public List<GroupRole> getClientDistributionList() {
        List<String> idList = super.getList("client_distribution_list");
        List<GroupRole> list = new ArrayList<>();
        if (idList == null) {
            return list;
        }
        for (String id : idList) {
            GroupRole role = new GroupRole();
            role.setId(id);
            role.setObjectId(getOrgId());
            list.add(role);
        }
        return list;
    }

    public int getBadgeNumberInactive() {
        return this.getInt("badge_number_inactive");
    }

    public String getInitialsText() {
        return super.getString("initials_text");
    }

    /** The phone number shown on the profile. */
    public String getDisplayNameText() {
        return getPhoneNumber();
    }

    /** The phone shown when there is no phone number. */
    public String getOrgIdText() {
        return getWorkPhoneNumber();
    }

    /** The address shown on the profile. */
    public String getServiceTypesText() {
        return getAddress();
    }

    /** The password is a passcode (changed on the secure screen). */
    public boolean isSecureEnabled() {
        return isPinEnabled();
    }

    /** Client groups come from the org's public teams (the tagged ones). */
    public boolean subscribeTags() {
        return super.getBoolean("subscribe_tags");
    }

    /** As MyProfileInteractor.isLoggedIn reads it; a signed-in user's id would always say true and hide Meet on every profile. */
    public boolean isLoggedIn() {
        return hasInitials();
    }

    /** The profile is managed by the org (the user can't change name or photo freely). */
    public boolean isManaged() {
        return super.getBoolean("is_managed");
    }

    /** The note on the user's profile. */
    public String getNote() {
        return super.getString("note");
    }

    public String getDisplayId() {
        return super.getString("display_id");
    }

    /** An enterprise account (user type 120), not a free one. */
    public boolean isEnterprise() {
        return getUserType() == 120;
    }

    /** The org lets members be invited and managed (its team feature). */
    public boolean isMemberFeatureEnabled() {
        return getOrg().isTeamEnabled();
    }

    /** The org lets members invite people from outside it. */
    public boolean isExternalInviteAllowed() {
        return getOrg().allowExternalContacts();
    }

    public String getBackupUserId() {
        return getOooBackupUserId();
    }

    /** The user signs in with a phone number (no email on the account). */
    public boolean isPhoneNumberLogin() {
        return TextUtils.isEmpty(getEmail()) && !TextUtils.isEmpty(getPhoneNumber());
    }

    /** The user may not invite others (a restricted account). */
    public boolean isInviteRestricted() {
        return isRestricted();
    }

    /** The org hides the time spent in meets. */
    public boolean isSpentTimeHidden() {
        return getOrg().isSpentTimeHidden();
    }

    /** The org's flag (see getOrg). */
    public boolean isMeetEnabled() {
        return getOrg().isMeetEnabled();
    }

    /** Meetings can be held in the org, so meet requests can schedule one. */
    public boolean isMeetRoomEnabled() {
        return isMeetEnabled();
    }

    public boolean isTeamEnabled() {
        return getOrg().isTeamEnabled();
    }

    public boolean isChatEnabled() {
        return getOrg().isChatEnabled();
    }
}
