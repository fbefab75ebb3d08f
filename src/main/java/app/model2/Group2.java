/*
 * Holds an org's group settings and keeps them current through a server subscription. Three JSON
 * settings holders are filled from the group_tags, group_caps and group_settings properties when
 * the object is built, and are reloaded whenever a subscription event reports an update or a
 * confirmed subscribe. Most public getters read one key from one holder, or a plain property, with
 * a fixed default when the key is absent. Listeners drive the subscription: adding the first one
 * subscribes, clearing them unsubscribes, and changing the group id resubscribes. Event handling
 * reloads the settings before it notifies listeners, so their callbacks read fresh values.
 */
package app.model2;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import core.AppContext;
import app.client.SdkClient;
import app.interactor.PlanManager;
import app.util.array.ListenerSet;
import app.util3.JsonUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parcelable object used for the Group.
 */
public class Group2 extends BaseObject implements Parcelable {
    private final static String TAG = "GroupObject";

    // The default interval is half an hour.
    private final static long CONTENT_EDITABLE_INTERVAL = 1800000; // milliseconds
    /**
     * Process-wide override of the content-editable interval in milliseconds. Any negative value,
     * including the -1 default, means no override; getEffectiveContentEditableInterval is the only
     * reader and combines it with the org's own interval.
     */
    public static long intervalOverride = -1;

    /**
     * The interface to know the group is updated or not.
     */
    public interface GroupListener {
        /**
         * Empty by default, so a listener need only handle updates and errors. It fires once for
         * each event batch that contains GROUP_SUBSCRIBED. addListener also calls it right away
         * when the subscription was confirmed before that listener joined.
         */
        default void onSubscribed() {
        }

        /**
         * Called after the three settings holders have been reloaded for a GROUP_UPDATED or
         * GROUP_ROLE_UPDATED event, and at most once per event batch.
         */
        void onUpdated();

        /**
         * Receives the code and message of a subscription response or push whose status is ERROR.
         * Settings are not reloaded on that path.
         */
        void onError(int errorCode, String errorMessage);
    }

    /**
     * Random UUID that keys both the callback registration and the request ids. subscribe2 sets it
     * and unsubscribe2 clears it to null, so a non-empty value means a subscription is held.
     */
    private String subscriptionId;
    /**
     * Has set semantics: add returns false for a listener that is already present, and addListener
     * treats that as a failed add. Notifications iterate over a copy of this set.
     */
    private final Set<GroupListener> listeners = new ListenerSet<>();
    /**
     * Stays null until getCreatedTime first reads the property. After that the value is kept for
     * the life of the object.
     */
    private Long createdTime;
    /**
     * Lazy cache of the org_domain property. The property is read again only while the cached
     * value is null or empty.
     */
    private AtomicReference<String> orgDomain = new AtomicReference<>(null);

    /**
     * Set to true when a GROUP_SUBSCRIBED event arrives and back to false by unsubscribe2. It lets
     * a listener added later get onSubscribed without waiting for an event that will not come
     * again.
     */
    private boolean subscribed;
    /**
     * When true, the constructor subscribes at once, and setGroupId subscribes for the new id even
     * if no subscription was held before.
     */
    private final boolean autoSubscribe;

    /**
     * The general tags hold string values and are read through FlagSettings' string parsing. The
     * account caps and service settings use the plain JSON readers of JsonSettings.
     */
    final FlagSettings generalSettings = new FlagSettings();
    final TagSettings accountSettings = new TagSettings();
    final ServiceSettings serviceSettings = new ServiceSettings();

    /**
     * Wraps one JSONObject. Every read goes through org.json's opt methods, so a missing key
     * yields the given default, or 0 or "" for the readers without one, instead of throwing.
     */
    private static class JsonSettings {
        /**
         * Starts as an empty object, so every getter works before the first successful load.
         */
        protected JSONObject values = JsonUtils.getEmptyObject();

        protected boolean hasKey(final String key) {
            return values.has(key);
        }

        protected boolean getBoolean(final String key, boolean defVal) {
            // org.json's optBoolean accepts JSON booleans and the strings "true" and "false" in
            // any case. A value such as "1" falls back to defVal here, which is unlike
            // FlagSettings.
            return values.optBoolean(key, defVal);
        }

        protected long getLong(final String key) {
            // Returns 0 when the key is missing or not numeric. The session timeout getters accept
            // 0 as an in-range value.
            return values.optLong(key);
        }

        final String getStringOrEmpty(String key) {
            // Returns "" for a missing key, and optString turns non-string values into their text.
            return values.optString(key);

        }

        final String getString(String key, String defaultValue) {
            return values.optString(key, defaultValue);

        }

        final void setValues(final JSONObject newValues) {
            values = newValues;
        }

        final void load(final String json) {
            // Null or empty input returns early and keeps the current values. If a property
            // becomes empty, a reload therefore leaves the earlier settings in place instead of
            // clearing them.
            if (TextUtils.isEmpty(json)) {
                return;
            }
            // Input that cannot be parsed also keeps the previous values; only a warning with the
            // raw text is logged.
            try {
                values = new JSONObject(json);
            } catch (final Exception e) {
                Log.w(TAG, "Invalid tags[{}]", json);
            }
        }
    }

    /**
     * Overrides only getBoolean. hasKey, getString, getStringOrEmpty and getLong behave as in
     * JsonSettings.
     */
    static final class FlagSettings extends JsonSettings {
        FlagSettings() {}

        // Tags are stored as strings, so "1"/"true" and "0"/"false" are accepted
        @Override
        protected final boolean getBoolean(final String key, final boolean defVal) {
            // Example traces: "1", "true" and "TRUE" give true; "0" and "False" give false; a
            // missing key, "" or "yes" gives defVal.
            String str = getStringOrEmpty(key);
            if (TextUtils.isEmpty(str)) {
                return defVal;
            }
            if ("1".equals(str) || "true".equalsIgnoreCase(str)) {
                return true;
            }
            if ("0".equals(str) || "false".equalsIgnoreCase(str)) {
                return false;
            }
            return defVal;
        }
    }

    /**
     * Adds nothing to JsonSettings. It and ServiceSettings keep the caps and service settings in
     * separate holders with JSON boolean parsing.
     */
    static final class TagSettings extends JsonSettings {
        TagSettings() {}
    }

    static final class ServiceSettings extends JsonSettings {
        ServiceSettings() {}
    }

    /**
     * Rebuilds a group from the single string that writeToParcel wrote, through the Parcel
     * constructor.
     */
    public static final Creator<Group2> CREATOR = new Creator<Group2>() {
        @Override
        public Group2 createFromParcel(final Parcel in) {
            return new Group2(in);
        }

        @Override
        public Group2[] newArray(final int size) {
            return new Group2[size];
        }
    };

    protected Group2(final Parcel in) {
        // Reads only the object id and uses the app-wide client from AppContext with autoSubscribe
        // off. A group that came through a parcel starts without a subscription or listeners.
        this(in.readString());
    }

    public Group2(String groupId) {
        this(AppContext.getSdkClient(), groupId, false);
    }

    public Group2(final SdkClient sdkClient, final String groupId) {
        this(sdkClient, groupId, false);
    }

    public Group2(final SdkClient sdkClient, final String groupId, final boolean autoSubscribe) {
        super(sdkClient, groupId, null);

        this.autoSubscribe = autoSubscribe;

        // The settings are loaded after super has set up the object's properties and before any
        // subscribe. Getters therefore return the stored values even before the first event
        // arrives.
        this.generalSettings.load(getGroupTags());
        this.accountSettings.load(getGroupCaps());
        this.serviceSettings.load(getGroupSettings());

        // The subscription is started last, when the settings holders are already filled.
        if (autoSubscribe) {
            subscribe2();
        }
    }

    /**
     * Set the group id to the org object.
     */
    public void setGroupId(String groupId) {
        // An empty id or the current id is ignored, so neither causes a needless unsubscribe and
        // resubscribe.
        if (TextUtils.isEmpty(groupId)) {
            return;
        }

        if (groupId.equals(objectId)) {
            return;
        }

        // The old subscription is torn down while objectId still names the old group, because
        // unsubscribe2 targets objectId. Only then is the id changed and subscribe2 run against
        // the new one. The settings are not reloaded here; they refresh when the new
        // subscription's events arrive.
        boolean needResub = !TextUtils.isEmpty(subscriptionId);
        if (needResub) {
            unsubscribe2();
        }

        setObjectId(groupId);
        if (needResub || autoSubscribe) {
            subscribe2();
        }
    }

    public String getGroupId() {
        // Prefers the "id" property. For an anonymous object it falls back to objectId without its
        // three-character "AN_" prefix, so "AN_42" gives "42". A non-anonymous object with no id
        // property returns whatever getProperty gave.
        String id = getProperty("id");
        if (TextUtils.isEmpty(id) && isAnonymous()) {
            id = objectId.substring(3);
        }
        return id;
    }

    /**
     * Get the service types available in the org, or the default one.
     *
     * @return
     */
    private final String getServiceTypes() {
        // A comma-separated list taken from the general tags. When it is blank, the single default
        // type is used instead, and that type itself falls back to "SERVICE_DEFAULT" when its key
        // is absent.
        final String serviceTypes = generalSettings.getString("Session_Service_Types", "");
        if (TextUtils.isEmpty(serviceTypes)) {
            return getDefaultServiceType();
        }
        return serviceTypes;
    }

    /** The meet service types of the org, e.g. ["SERVICE_DEFAULT"]. */
    public final List<String> getMeetServiceTypes() {
        // Splits the list on commas, trims each piece and drops blank pieces. For example,
        // "SERVICE_DEFAULT, SERVICE_OFFLINE," gives ["SERVICE_DEFAULT", "SERVICE_OFFLINE"].
        List<String> types = new ArrayList<>();
        for (String type : getServiceTypes().split(",")) {
            if (!TextUtils.isEmpty(type.trim())) {
                types.add(type.trim());
            }
        }
        return types;
    }

    public final String getDefaultServiceType() {
        return generalSettings.getString("Session_Service_Type", "SERVICE_DEFAULT");
    }

    public boolean isGoogleSignInSet() {
        // Reports only whether the org sets the key at all, whatever its value. The matching
        // Enabled getter reads the value itself.
        return accountSettings.hasKey("enable_google_sign_in");
    }

    public boolean isAppleSignInSet() {
        return accountSettings.hasKey("enable_apple_sign_in");
    }

    public boolean hasEmailPrivacy() {
        return accountSettings.getBoolean("has_email_privacy", false);
    }

    public boolean isOooMandateBackupUser() {
        // In every getter like this one, the second argument is what the app assumes when the org
        // never sets the tag or sets it to something other than 1/0/true/false.
        return generalSettings.getBoolean("OOO_Mandate_Backup_User", false);
    }

    public boolean isGoogleSignInEnabled() {
        return accountSettings.getBoolean("enable_google_sign_in", false);
    }

    public boolean isClientGroupEnabled() {
        return serviceSettings.getBoolean("enable_client_group", false);
    }

    public boolean isAppleSignInEnabled() {
        return accountSettings.getBoolean("enable_apple_sign_in", false);
    }

    public final boolean isSaveMeetingFiles() {
        return generalSettings.getBoolean("save_meeting_files", true);
    }

    public final boolean isMeetLinkShown() {
        return generalSettings.getBoolean("SHOW_MEET_LINK", true);
    }

    /** Hosts and presenters may share into a meeting. */
    public final boolean isHostShareEnabled() {
        return generalSettings.getBoolean("Enable_Meet_Host_Share", true);
    }

    /** Participants (not host or presenter) may share into a meeting. */
    public final boolean isParticipantShareEnabled() {
        return generalSettings.getBoolean("Enable_Meet_Participant_Share", true);
    }

    public final boolean isMeetShareScreenShown() {
        return generalSettings.getBoolean("Show_Meet_Share_Screen", true);
    }

    public boolean hasWhatsappIntegration() {
        // Read from the group object's own properties, not from the three settings holders, so the
        // value is not affected by the settings reload.
        return getBooleanProperty("has_whatsapp_integration");

    }

    public boolean hasLineIntegration() {
        return getBooleanProperty("has_line_integration");

    }

    public boolean hasWechatIntegration() {
        return getBooleanProperty("has_wechat_integration");
    }

    public final boolean hasSocialIntegration() {
        // True when at least one of the three messaging integrations is on.
        return hasWechatIntegration() || hasWhatsappIntegration() || hasLineIntegration();
    }

    public final boolean hasBoardProperties() {
        return getBooleanProperty("has_board_properties");
    }

    public final boolean isMeetingRecordingMsgShown() {
        return generalSettings.getBoolean("Show_Meeting_Recording_Msg", false);
    }

    public final boolean isAdminEditEnabled() {
        return generalSettings.getBoolean("Enable_Admin_Edit_Action", false);
    }

    public final boolean isSelfAssignEnabled() {
        return generalSettings.getBoolean("Enable_Admin_Self_Assign", false);
    }

    public final boolean isDirectCreateEnabled() {
        return generalSettings.getBoolean("Enable_Direct_Create", false);
    }

    public final boolean isStartWithRecording() {
        return generalSettings.getBoolean("START_WITH_RECORDING", false);
    }

    /** Binders may be shared with the whole org. */
    public final boolean isOrgShareEnabled() {
        return generalSettings.getBoolean("Enable_Org_Share", false);
    }

    /** Group binders (shared by link, with teams) are on for the org. */
    public final boolean isEnabled() {
        return generalSettings.getBoolean("Enable_Group_Binder", false);
    }

    public final boolean isShareFileWarningEnabled() {
        return generalSettings.getBoolean("Enable_Share_File_Warning", false);
    }

    public final boolean isCreateCollaboratorConversationDisabled() {
        return generalSettings.getBoolean("Disable_Create_Collaborator_Conversation", false);
    }

    public final boolean isConversationEmailForClientEnabled() {
        return generalSettings.getBoolean("Enable_Conversation_Email_Address_for_Client", true);
    }

    public final boolean isTransactionShown() {
        return generalSettings.getBoolean("Show_Transaction", false);
    }

    public final boolean isSecureTokenUrlEnabled() {
        return generalSettings.getBoolean("Enable_Secure_Token_Url", true);
    }

    public final boolean isVcfEnabled() {
        return generalSettings.getBoolean("Enable_VCF", true);
    }

    public final boolean isWelcomeMessageEnabled() {
        return generalSettings.getBoolean("Enable_Welcome_Message", true);
    }

    public final boolean isHelpSupportShown() {
        return generalSettings.getBoolean("Show_Help_Support", true);
    }

    public final boolean isInviteInMeetingShown() {
        return generalSettings.getBoolean("UI_ShowInviteInMeeting", true);
    }

    public final boolean isDeletedUserNameShown() {
        return generalSettings.getBoolean("Show_Deleted_User_Name", true);
    }

    public final boolean isBinderEmailAddressShown() {
        return generalSettings.getBoolean("Show_Binder_Email_Address", true);
    }

    public final boolean isMeetingFilesharingAllowed() {
        return generalSettings.getBoolean("allow_meeting_filesharing", true);
    }

    public final boolean isLinkPreviewEnabled() {
        return generalSettings.getBoolean("Show_Previews_for_Links", true);
    }

    public final boolean isShareLinkEnabled() {
        return accountSettings.getBoolean("enable_share_link", true);
    }

    public final boolean isWorkspaceLinkEnabled() {
        // When Enable_Workspace_Link is absent or cannot be read, the result follows the
        // share-link cap, which itself defaults to true.
        return generalSettings.getBoolean("Enable_Workspace_Link", isShareLinkEnabled());
    }

    public final String getBelrazoLogoUrl() {
        return generalSettings.getStringOrEmpty("Belrazo_Logo_Url");
    }

    public final boolean isBelrazoLogoHidden() {
        return accountSettings.getBoolean("hide_belrazo_logo", false);
    }

    public final String getWhiteLogoPowerby() {
        return generalSettings.getStringOrEmpty("White_Logo_Belrazo_Powerby");
    }

    public final String getMainColorRectangleLogoLeft() {
        return generalSettings.getStringOrEmpty("Main_Color_Rectangle_Logo_Left");
    }

    /** The logo a page header shows at its left: the org's rectangle logo in its main color. */
    public final String getLogoSource() {
        return getMainColorRectangleLogoLeft();
    }

    public final String getMainColorSquareLogo() {
        return generalSettings.getStringOrEmpty("Main_Color_Square_Logo");
    }

    public final String getMainWhiteRectangleLogo() {
        return generalSettings.getStringOrEmpty("Main_White_Rectangle_Logo");
    }

    public final boolean isEmojiButtonShown() {
        return generalSettings.getBoolean("Show_Emoji_Btn", true);
    }

    public final boolean isTodoShown() {
        return generalSettings.getBoolean("Show_Todo", false);
    }

    public final boolean isClientDisplayIdEditable() {
        return generalSettings.getBoolean("Allow_Edit_Client_Display_ID", false);
    }

    public final boolean isInternalDisplayIdEditable() {
        return generalSettings.getBoolean("Allow_Edit_Internal_Display_ID", false);
    }

    public final boolean isInternalPersonalInfoEditable() {
        return generalSettings.getBoolean("Allow_Edit_Internal_Personal_Info", true);
    }

    public final boolean isClientNameEditingDisabled() {
        return generalSettings.getBoolean("Disable_Editing_Client_Name", false);
    }

    public final boolean isHideTermsPolicy() {
        return generalSettings.getBoolean("Hide_Terms_Policy", false);
    }

    public final boolean isHideTeamInDashboard() {
        return generalSettings.getBoolean("Hide_Team_In_Dashboard", false);
    }

    public final String getClientPortalSectionTitle() {
        return generalSettings.getString("Client_Portal_Section_Title", "");
    }

    public final boolean isRolesEnabled() {
        return generalSettings.getBoolean("enable_roles", false);
    }

    public final boolean isAccessSettingsEnabled() {
        return generalSettings.getBoolean("enable_access_settings", false);
    }

    public final boolean isProfileEditEnabled() {
        return generalSettings.getBoolean("Allow_Edit_Profile", true);
    }

    public final boolean isProfileEditLocked() {
        return generalSettings.getBoolean("Lock_Profile_Edit", false);
    }

    public final boolean isForwardMessageEnabled() {
        return generalSettings.getBoolean("enable_forward_message", false);
    }

    public final boolean isClientDashboard() {
        return generalSettings.getBoolean("Client_Dashboard", false);
    }

    public final boolean isHideClientDashboard() {
        // Reads the account cap hide_client_dashboard, not the general tag that isClientDashboard
        // reads.
        return isClientDashboardHidden();
    }

    /** Contacts are restricted to the org (no external contacts listed). */
    public final boolean isRestricted() {
        return getBooleanProperty("is_restricted");
    }

    /** The org's own signup page; empty when people sign up in the app. */
    public final String getSignupUrl() {
        return generalSettings.getString("Signup_URL", "");
    }

    /** The org's meets can be webinars. */
    public final boolean isWebinar() {
        return generalSettings.getBoolean("enable_webinar", false);
    }

    /** The org's webinars can be watched on demand. */
    public final boolean isWebinarOnDemand() {
        return generalSettings.getBoolean("enable_webinar_on_demand", false);
    }

    /** Scheduled meets can be edited after they are made. */
    public final boolean isMeetEditEnabled() {
        return generalSettings.getBoolean("Allow_Edit_Meet", true);
    }

    /** The time spent in meets is not shown. */
    public final boolean isSpentTimeHidden() {
        return generalSettings.getBoolean("Hide_Spent_Time", false);
    }

    public final boolean isUseWebRTC() {
        return generalSettings.getBoolean("use_webrtc", false);
    }

    public final boolean isAnyoneStartRecordingEnabled() {
        return generalSettings.getBoolean("enable_anyone_start_recording", false);
    }

    /**
     * Get the timezone ID of org.
     *
     * @return
     */
    public final String getTimezone() {
        return getProperty("timezone");
    }

    /**
     * Return the timezone or default one.
     *
     * @return
     */
    public final String getTimezoneOrDefault() {
        String timezone = getTimezone();
        // Falls back to a fixed IANA zone ID when the org has no timezone property, so callers
        // always get a value they can parse.
        return TextUtils.isEmpty(timezone) ? "America/Los_Angeles" : timezone;
    }

    /**
     * Get the name of organization.
     *
     * @return The name of org.
     */
    public String getName() {
        return getProperty("name");
    }

    /**
     * Get the brand name (white label) of organization.
     *
     * @return The brand name of the org.
     */
    public final String getBrandName() {
        return generalSettings.getStringOrEmpty("OrgConfig_BrandName");
    }

    public final String getWorkspaceTerm() { return generalSettings.getStringOrEmpty("OrgConfig_WorkspaceTerm"); }

    public String getSupportEmail() {
        return getProperty("support_email");
    }

    /**
     * Get the display name of organization. Basically, the name is just the brand name. However,
     * if the brand name is not available, just return the normal name.
     *
     * @return The name could be displayed.
     */
    public final String getDisplayName() {
        String name = getBrandName();
        return TextUtils.isEmpty(name) ? getName() : name;
    }

    public final boolean isUserCreationDisabled() {
        return accountSettings.getBoolean("disable_user_creation", false);
    }

    public final boolean isAttendeeChatEnabled() {
        return generalSettings.getBoolean("Enable_Attendee_Chat_In_Meet", true);
    }

    public final boolean isAttendeeAnnotateEnabled() {
        return generalSettings.getBoolean("Enable_Attendee_Annotate_In_Meet", true);
    }

    public final boolean isMeetAudioShown() {
        return generalSettings.getBoolean("Show_Meet_Audio", true);
    }

    public final boolean isMeetVideoShown() {
        return generalSettings.getBoolean("Show_Meet_Video", true);
    }

    public final boolean isHostPresenterChatEnabled() {
        return generalSettings.getBoolean("Enable_HostPresenterChat_In_Meet", true);
    }

    public final boolean isMeetRecordingSharingEnabled() {
        return !(serviceSettings.getBoolean("disable_meet_recording_sharing", false));
    }

    public final boolean isContactInfoExposedToClients() {
        return serviceSettings.getBoolean("expose_contact_info_to_clients", true);
    }

    public final boolean isClientContactInfoExposedToInternals() {
        return serviceSettings.getBoolean("expose_client_contact_info_to_internals", true);
    }

    public final boolean isDirectInvitationEnabled() {
        return accountSettings.getBoolean("enable_direct_invitation", false);
    }

    public final boolean isVoiceMessageEnabled() {
        return generalSettings.getBoolean("Enable_Voice_Message", true);
    }

    public final boolean isIgnoreEmailVerification() {
        return accountSettings.getBoolean("ignore_email_verification", false);
    }

    public final boolean isOnlineBilling() {
        return accountSettings.getBoolean("is_online_billing", false);
    }

    public final boolean isChannelSubscriptionEnabled() {
        return accountSettings.getBoolean("enable_channel_subscription", false);
    }

    public final boolean isClientDeleteAccountEnabled() {
        return accountSettings.getBoolean("enable_client_delete_account", false);
    }

    public boolean isReasonToContactDisabled() {
        // The property holds a JSON object as text. When the property is absent or cannot be
        // parsed, the result is false; a parse failure is also logged.
        String tags = getProperty("whatsapp_connector");
        if (!TextUtils.isEmpty(tags)) {
            try {
                return new JSONObject(tags).optBoolean("disable_reason_to_contact", false);
            } catch (JSONException e) {
                Log.e(TAG, "isReasonToContactDisabled: {}", e.getMessage());
            }
        }
        return false;
    }

    public final boolean isAcdEnabled() {
        return accountSettings.getBoolean("enable_acd", false);
    }

    public final boolean isClientDashboardHidden() {
        return accountSettings.getBoolean("hide_client_dashboard", false);
    }

    public final boolean isUserBehaviorLoggingEnabled() {
        return generalSettings.getBoolean("Enable_User_Behavior_Logging", true);
    }

    public String getInvitationToken() {
        return getProperty("invitation_token");
    }

    public long getInvitationTokenLastUpdatedTime() {
        return getLongProperty("invitation_token_last_updated_time");
    }

    public final boolean isContentLibraryEnabled() {
        return serviceSettings.getBoolean("enable_content_library", true);
    }

    public String getGroupTags() {
        return getProperty("group_tags");
    }

    public String getGroupCaps() {
        return getProperty("group_caps");
    }

    public long getCreatedTime() {
        // Read once and cached, so later changes to created_time are not seen by this object.
        if (createdTime == null) {
            createdTime = getLongProperty("created_time");
        }
        return createdTime;
    }

    public OrgConfig buildSummary() {
        // Packs the org domain and group id into the config, then the two sign-in provider flags
        // as enabled and selected, and the display name as the token. A new OrgConfig is built on
        // each call.
        OrgConfig orgConfig = new OrgConfig(getOrgDomain(), getGroupId());
        orgConfig.setEnabled(isGoogleSignInEnabled());
        orgConfig.setSelected(isAppleSignInEnabled());
        orgConfig.setToken(getDisplayName());
        return orgConfig;
    }

    public String getOrgDomain() {
        // The cache is filled only while it is empty. Once a domain is set, later changes to the
        // property are not picked up.
        if (TextUtils.isEmpty(orgDomain.get())) {
            orgDomain.set(getProperty("org_domain"));
        }
        return orgDomain.get();
    }

    public boolean isAcdLeaveMessageDisabled() {
        return getBooleanProperty("disable_acd_leave_message");
    }

    public boolean canScheduleMeet() {
        return getBooleanProperty("can_schedule_meet");
    }

    public final boolean isClientSelfSignupEnabled() {
        return serviceSettings.getBoolean("enable_client_self_signup", false);
    }

    public long getOrgDomainIntegrationSequence() {
        return getLongProperty("org_domain_integration_sequence");
    }

    public boolean isFlowTemplateLibraryEnabled() {
        return serviceSettings.getBoolean("enable_flow_template_library", false);
    }

    /** The org's web portal (its homepage), from its domain; "" without one. */
    public String getWebUrl() {
        String domain = getOrgDomain();
        return TextUtils.isEmpty(domain) ? "" : String.format("https://%s", domain);
    }

    public String getOrgUrl() {
        String domain = getOrgDomain();
        String logoUrl = getMainColorSquareLogo();
        // Joins the domain and the square-logo path into one https URL. Unlike getWebUrl, it
        // returns null when either part is empty.
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(logoUrl)) {
            return String.format("https://%s/%s", domain, logoUrl);
        }
        return null;
    }

    public GuestRole getGuestRole() {
        try {
            // Any exception, whether from a missing property or invalid JSON, is logged and turned
            // into a null result.
            String str = getProperty("guest_role");
            JSONObject object = new JSONObject(str);
            return GuestRole.fromData(new ResponseData(object), false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    public String getSharedContentLibraryGroupId() {
        return getProperty("shared_content_library_group_id");
    }

    public List<GroupRole> getOrgDistributionList() {
        // Each listed id becomes a GroupRole whose object id is this group and whose item id is
        // that entry. A null or empty list gives a new empty list.
        List<String> contents = getListProperty("org_distribution_list");
        if (contents == null || contents.isEmpty()) {
            return new ArrayList<>();
        }

        List<GroupRole> roles = new ArrayList<>();
        for (String id : contents) {
            GroupRole role = new GroupRole();
            role.setObjectId(getObjectId());
            role.setItemId(id);
            roles.add(role);
        }
        return roles;
    }

    public final String getClientPortalCustomization() {
        return generalSettings.getString("Client_Portal_Customization", "");
    }

    public final String getDirectConversationSectionTitle() {
        String title = generalSettings.getStringOrEmpty("Client_Portal_Direct_Conversation_Section_title");
        // A blank or missing title gives "your_team", so this getter and its aliases getTeamType
        // and getRequestingUserStatus never return "".
        return TextUtils.isEmpty(title) ? "your_team" : title;
    }

    /** The dashboard's team section kind: "your_team", or "your_rm" for a relationship manager. */
    public final String getTeamType() {
        return getDirectConversationSectionTitle();
    }

    public final String getRequestingUserStatus() {
        return getTeamType();
    }

    public final boolean isTeamHidden() {
        return isTeamInDashboardHidden();
    }

    /** Service requests (SR) are on for the org. */
    public final boolean isSREnabled() {
        return isServiceRequestEnabled();
    }

    /** Live chat (ACD) is on for the org. */
    public final boolean isLiveChatEnabled() {
        return isAcdEnabled();
    }

    public final boolean isTeamInDashboardHidden() {
        return generalSettings.getBoolean("Hide_Team_In_Dashboard", false);
    }

    /** The org asks for no terms: they count as accepted and sign-up skips the terms dialog. */
    public final boolean isTermsAccepted() {
        return isTermsPolicyHidden();
    }

    /** The flow cover's subtitle carries the terms and policy links, so it hides with them. */
    public final boolean isSubtitleHidden() {
        return isTermsPolicyHidden();
    }

    public final boolean isTermsPolicyHidden() {
        return generalSettings.getBoolean("Hide_Terms_Policy", false);
    }

    public final boolean isCustomizeLinkEnabled() {
        return generalSettings.getBoolean("OrgConfig_Enable_Customize_Link", false);
    }

    public final String getCustomizeLink() {
        return generalSettings.getStringOrEmpty("OrgConfig_Customize_Link");
    }

    public final String getCustomizeLinkLabel() {
        return generalSettings.getStringOrEmpty("OrgConfig_Customize_Link_Label");
    }

    public final String getSignDateFormat() {
        return generalSettings.getString("Sign_Date_Formator", "");
    }

    public final String getBTermSetWorkspace() {
        return generalSettings.getStringOrEmpty("B_Term_Set_Workspace");
    }

    public final boolean isDocuSignEnabled() {
        return generalSettings.getBoolean("Enable_DocuSign", false);
    }

    public final boolean isOtherIntegrationAppsEnabled() {
        return generalSettings.getBoolean("Enable_Other_Integration_Apps", false);
    }

    public final boolean isCbProxyEnabled() {
        return generalSettings.getBoolean("enable_cb_proxy", false);
    }

    public final String getSharedTemplateId(String version) {
        // The plural key holds a JSON array of objects with version and orgID fields. When it is
        // empty, only the single-ID key is used.
        String ids = generalSettings.getStringOrEmpty("Shared_Templates_IDs");
        if (TextUtils.isEmpty(ids)) {
            return generalSettings.getStringOrEmpty("Shared_Templates_ID");
        }
        try {
            JSONArray versionIds = new JSONArray(ids);
            JSONObject versionVal = null;
            // Entries that are not objects are skipped. An exact version match returns at once;
            // otherwise the loop remembers the highest version that sorts below the requested one.
            // Versions are compared as strings, so the order is character by character.
            for (int i = 0; i < versionIds.length(); i++) {
                JSONObject obj = versionIds.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                String itemVersion = obj.optString("version");
                if (itemVersion.compareTo(version) == 0) {
                    return obj.optString("orgID");
                }
                // keep the highest version below the requested one
                if (itemVersion.compareTo(version) < 0
                        && (versionVal == null || itemVersion.compareTo(versionVal.optString("version")) > 0)) {
                    versionVal = obj;
                }
            }
            // Example: entries 7.1, 7.3 and 8.0 with a request for 7.5 have no exact match. The
            // candidates below are 7.1 and 7.3, so 7.3's orgID is returned. With no candidate, or
            // when the array cannot be parsed, the single-ID key is the result.
            if (versionVal != null) {
                return versionVal.optString("orgID");
            }
            return generalSettings.getStringOrEmpty("Shared_Templates_ID");
        } catch (JSONException e) {
            return generalSettings.getStringOrEmpty("Shared_Templates_ID");
        }
    }

    public boolean isMagicCodeLoginEnabled() {
        return generalSettings.getBoolean("Enable_Magic_Code_Login", true);
    }

    public boolean canDeleteFileAfterFlowComplete() { return generalSettings.getBoolean("Allow_Delete_File_After_Flow_Complete", false); }

    public String getWebappId() {
        return getProperty("webapp_id");
    }

    public String getClientSupportEmail() {
        return getProperty("client_support_email");
    }

    public int getSubscriptionStatus() {
        return getIntProperty("subscription_status");
    }

    public final String getPromptLeaveMessage() {
        return getProperty("prompt_leave_message");
    }

    public final String getOfficeHour() {
        return getProperty("office_hour");
    }

    public String getGroupSettings() {
        return getProperty("group_settings");
    }

    public void addListener(final GroupListener listener) {
        // A null listener is ignored, so it never reaches the set or triggers a subscribe.
        if (listener == null) {
            return;
        }

        // A listener that is already present is rejected with a warning, so it is neither
        // subscribed nor notified twice.
        if (!listeners.add(listener)) {
            Log.w(TAG, "subscribe failed, add listener error!");
            return;
        }

        // The first listener added while no subscription is held starts one. When a subscription
        // already exists and has been confirmed, the new listener gets onSubscribed right away,
        // because that event will not be sent again.
        if (TextUtils.isEmpty(subscriptionId)) {
            subscribe2();
        } else {
            Log.d(TAG, "subscribe(), count={}", listeners.size());
            if (subscribed) {
                listener.onSubscribed();
            }
        }
    }

    public void removeListener(final GroupListener listener) {
        if (listener == null) {
            return;
        }

        // Removing even the last listener does not unsubscribe. Only clearListeners or a change of
        // group id ends the subscription.
        listeners.remove(listener);
        if (!listeners.isEmpty()) {
            Log.d(TAG, "unsubscribe(), count={}", listeners.size());
        }
    }

    public void clearListeners() {
        if (!listeners.isEmpty()) {
            listeners.clear();
        }

        // Unsubscribing after the listeners are cleared means no events arrive for an empty set,
        // and a later addListener starts a fresh subscription.
        if (!TextUtils.isEmpty(subscriptionId)) {
            unsubscribe2();
        }
    }

    private void notifyError(final int errorCode, final String errorMessage) {
        // Iterates over a copy, so a listener that adds or removes listeners inside its callback
        // does not change the set being walked.
        List<GroupListener> listenerCopy = new ArrayList<>(listeners);
        for (GroupListener listener : listenerCopy) {
            listener.onError(errorCode, errorMessage);
        }
    }

    private void handleEvents2(final ResponseData data) {
        // The flags collect over every event in the batch. Settings are then reloaded once, and
        // each listener gets at most one onSubscribed followed by at most one onUpdated.
        boolean sendSubscribed = false;
        boolean sendUpdated = false;
        for (ResponseData eventData : data.getDataList("event")) {
            final String eventName = eventData.getString("name");
            Log.d(TAG, "handleEvents(), eventName={}", eventName);

            if ("GROUP_UPDATED".equals(eventName) || "GROUP_ROLE_UPDATED".equals(eventName)) {
                sendUpdated = true;
            } else if ("GROUP_SUBSCRIBED".equals(eventName)) {
                sendSubscribed = true;
                subscribed = true;
            } else if ("GROUP_PLAN_CODE_UPDATED".equals(eventName)){
                // A plan-code change only asks PlanManager to refresh. It neither reloads settings
                // nor notifies listeners unless other events in the batch do.
                PlanManager.getInstance().refreshPlan(null);
            } else {
                Log.i(TAG, "handleEvents(), unsupported event={}", eventName);
            }
        }

        if (sendUpdated || sendSubscribed) {
            // Reloads all three holders before any listener runs, so the callbacks see the new
            // tags, caps and settings.
            generalSettings.load(getGroupTags());
            accountSettings.load(getGroupCaps());
            serviceSettings.load(getGroupSettings());

            List<GroupListener> listenerCopy = new ArrayList<>(listeners);
            for (GroupListener listener : listenerCopy) {
                if (sendSubscribed) {
                    listener.onSubscribed();
                }
                if (sendUpdated) {
                    listener.onUpdated();
                }
            }
        }
    }

    public boolean isAnonymous() {
        // Anonymous objects are recognised only by the "AN_" prefix of their id; getGroupId strips
        // this prefix.
        return objectId != null && objectId.startsWith("AN_");
    }

    private void subscribe2() {
        // Each call makes a fresh id and overwrites the field. Every caller in this class runs it
        // only when no subscription is held, or right after unsubscribe2, so no earlier
        // registration is lost.
        subscriptionId = UUID.randomUUID().toString();

        // The callback is registered under the id before the request carrying that id is sent, so
        // a handler is already in place for the first reply.
        sdkClient.registerSubscription(subscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(final Response response, String subscriptionId) {
                // Pushed events and the reply to the request are handled the same way. Successful
                // data goes to handleEvents2, an ERROR status goes to the listeners, and any other
                // status is ignored.
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        handleEvents2(data);
                    }
                } else if (response.getStatus() == Response.ResponseStatus.ERROR) {
                    notifyError(response.getErrorCode(), response.getErrorMessage());
                }
            }

            @Override
            public void onResponse(Response response, String subscriptionId) {
                Log.d(TAG, "subscribe(), resp={}", response);
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        handleEvents2(data);
                    }
                } else if (response.getStatus() == Response.ResponseStatus.ERROR) {
                    notifyError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });

        final Request reqObj = new Request("SUBSCRIBE_GROUP");
        reqObj.setRequestId(subscriptionId);
        // Keep-alive marks this as a long-lived request, and sdkClient.subscribe sends it instead
        // of the one-shot sendRequest.
        reqObj.setKeepAlive(true);
        reqObj.setTargetId(objectId);
        Log.d(TAG, "subscribe(), request={}", reqObj);
        sdkClient.subscribe(reqObj);
    }

    private void unsubscribe2() {
        // Does nothing without a subscription. Otherwise it sends the unsubscribe request under
        // the same id without a callback, drops the handler, and resets both fields so that a
        // later subscribe starts clean.
        if (!TextUtils.isEmpty(subscriptionId)) {
            final Request reqObj = new Request("UNSUBSCRIBE_GROUP");
            reqObj.setRequestId(subscriptionId);
            reqObj.setTargetId(objectId);
            Log.d(TAG, "unsubscribe(), request={}", reqObj);
            sdkClient.sendRequest(reqObj, null);
            sdkClient.unsubscribe(subscriptionId);
            subscriptionId = null;
            subscribed = false;
        }
    }

    private long getContentEditableInterval() {
        // Uses the org's own interval only when the org flags that it has one. Otherwise it uses
        // the 30-minute default of 1,800,000 ms.
        if (hasContentEditableInterval()) {
            return getLongProperty("content_editable_interval");
        }
        return CONTENT_EDITABLE_INTERVAL;
    }

    public final boolean hasContentEditableInterval() {
        return getBooleanProperty("has_content_editable_interval");
    }

    public final long getSessionTimeoutInterval() {
        // Only values from 0 up to but not including 3,000,000 are kept, and anything else becomes
        // 0. For example, 600000 stays 600000, while 3600000 and -5 both give 0. A missing key
        // also gives 0.
        long timeout = generalSettings.getLong("Session_Timeout_Interval");
        if (timeout >= 0 && timeout < 3000000) {
            return timeout;
        }
        return 0;
    }

    public final long getSessionTimeoutClient() {
        // Uses the same range rule as getSessionTimeoutInterval, applied to the client-side
        // timeout tag.
        long timeout = generalSettings.getLong("Session_Timeout_Client");
        if (timeout >= 0 && timeout < 3000000) {
            return timeout;
        }
        return 0;
    }

    public final long getEffectiveContentEditableInterval() {
        // Example traces. With no override, the result is the org's interval or 1,800,000. With an
        // override of 600,000 and no org interval, the override wins outright, even where it is
        // larger than the default. With an override of 600,000 and an org interval of 300,000, the
        // smaller value, 300,000, is used.
        final long editableInterval = getContentEditableInterval();
        if (intervalOverride < 0) {
            return editableInterval;
        }
        if (!hasContentEditableInterval()) {
            return intervalOverride;
        }
        return Math.min(intervalOverride, editableInterval);
    }

    public boolean isUseBrowserOpenJwt() {
        return serviceSettings.getBoolean("use_browser_open_jwt", false);
    }

    public final boolean isUseNewCb() {
        return generalSettings.getBoolean("Use_New_CB", false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Only the object id is written, which matches what the Parcel constructor reads back.
        // Listeners and subscription state do not cross the parcel.
        dest.writeString(objectId);
    }

    public String getMeetingDefaultPassword() {
        return serviceSettings.getStringOrEmpty("meeting_default_password");
    }

    public final boolean isMeetAutoRecordingEnabled() {
        return serviceSettings.getBoolean("enable_meet_auto_recording", false);
    }

    public final boolean hasMeetAutoRecordingSetting() {
        // Tells an explicit false apart from an unset key, which isMeetAutoRecordingEnabled alone
        // cannot do.
        return serviceSettings.hasKey("enable_meet_auto_recording");
    }

    public final boolean isPhoneNumberSignUpEnabled() {
        return accountSettings.getBoolean("enable_phone_number_sign_up", false);
    }

    public final boolean isPrimarySignUpPhone() {
        return accountSettings.getBoolean("primary_sign_up_phone_number", false);
    }

    public final boolean isPhoneSignUpWithPrimary() {
        // True only when phone sign-up is on and phone is also the primary sign-up method.
        return isPhoneNumberSignUpEnabled() && isPrimarySignUpPhone();
    }

    public final boolean isZoomService() {
        // Checks the raw comma-separated string, or the default type when no list is set, for the
        // token as a substring; it does not test the parsed list.
        return getServiceTypes().contains("SERVICE_ZOOM");
    }


    public final boolean isServiceOffline() {
        return getServiceTypes().contains("SERVICE_OFFLINE");
    }

    public final boolean isServiceDefault() {
        return getServiceTypes().contains("SERVICE_DEFAULT");
    }

    public final boolean isPrivateMeetEnabled() {
        return serviceSettings.getBoolean("enable_private_meet", false);
    }

    /** New meetings of this org are private unless the host changes it. */
    public final boolean isPrivateMeetDefault() {
        return serviceSettings.getBoolean("default_private_meet", false);
    }

    /** New meetings of this org are for its internal users unless the host changes it. */
    public final boolean isInternalMeetDefault() {
        return serviceSettings.getBoolean("default_internal_meet", false);
    }

    public final boolean isClientDistributionListEnabled() {
        return serviceSettings.getBoolean("enable_client_distribution_list", false);
    }

    // ---- org settings the screens read (tags "Enable_..." of the org, like those around) ----

    public String getOrgId() {
        return getGroupId();
    }

    /** The roles defined in the org (items of the org). */
    public List<GroupRole> getGroupRoles() {
        // Builds GroupRoles the same way as getOrgDistributionList. A null list gives an empty
        // result, and an empty list gives one as well.
        List<String> ids = getListProperty("roles");
        List<GroupRole> roles = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                GroupRole role = new GroupRole();
                role.setObjectId(getObjectId());
                role.setItemId(id);
                roles.add(role);
            }
        }
        return roles;
    }

    public String getOrgName() {
        return getName();
    }

    public String getUserName() {
        return getName();
    }

    /** The password a meet of the org takes when it has none of its own. */
    public String getPassword() {
        return getProperty("meet_password");
    }

    public String getMeetServiceType() {
        return getDefaultServiceType();
    }

    /** The key the org's logo is cached and tagged under. */
    public String getLogoKey() {
        return getMainColorSquareLogo();
    }

    public String getDefaultTitle() {
        return generalSettings.getString("Default_Conversation_Title", "");
    }

    public boolean isMeetEnabled() {
        return generalSettings.getBoolean("Enable_Meet", true);
    }

    /** Members of this org may hold meets. */
    public boolean isMeetAllowed() {
        return isMeetEnabled();
    }

    /** The org turns the actions tab of chats off. */
    public boolean isActionsDisabled() {
        return generalSettings.getBoolean("Disable_Actions", false);
    }

    public boolean isChatEnabled() {
        return generalSettings.getBoolean("Enable_Chat", true);
    }

    public boolean isConversationEnabled() {
        return generalSettings.getBoolean("Enable_Conversation", true);
    }

    public boolean isConversationCreationEnabled() {
        return generalSettings.getBoolean("Enable_Conversation_Creation", true);
    }

    public boolean isTeamEnabled() {
        return generalSettings.getBoolean("Enable_Team", true);
    }

    public boolean isInviteEnabled() {
        return isInvitationFeatureEnabled();
    }

    public boolean canAddContact() {
        return allowExternalContacts();
    }

    public boolean isInvitationFeatureEnabled() {
        return generalSettings.getBoolean("Enable_Invitation", true);
    }

    public boolean isSendConfirmEnabled() {
        return generalSettings.getBoolean("Enable_Send_Confirmation", false);
    }

    public boolean isUserNameVisible() {
        return generalSettings.getBoolean("Show_User_Name", true);
    }

    public boolean isClientNameVisible() {
        return generalSettings.getBoolean("Show_Client_Name", true);
    }

    /** The org makes every meet private (invite only): MeetUtil's canDeleteMeet, before the meet's own flag. */
    public boolean isMeetDeleteOnly() {
        return isPrivateMeetEnabled();
    }

    /** The org makes every meet need a password: MeetUtil's canEditMeet, before the meet's own flag. */
    public boolean isMeetEditOnly() {
        return isMeetPasswordEnabled();
    }

    public boolean isUrlPreviewEnabled() {
        return generalSettings.getBoolean("Enable_Url_Preview", true);
    }

    public boolean isChatFileEnabled() {
        return generalSettings.getBoolean("Enable_Chat_File", true);
    }

    public boolean isFolderSyncEnabled() {
        return generalSettings.getBoolean("Enable_Folder_Sync", false);
    }

    /** The user the org's boards and folders are synced for, once their email is verified. */
    private String syncUserId;

    public void setSyncUserId(String userId) {
        this.syncUserId = userId;
    }

    /**
     * The dashboard's name for service requests being on (the org has no board-sync setting): its service requests
     * card, the request channels and the user's requests load only then.
     */
    public boolean isBoardSyncEnabled() {
        return isServiceRequestEnabled();
    }

    public boolean allowExternalContacts() {
        return generalSettings.getBoolean("Allow_External_Contacts", true);
    }

    public final boolean isIdleAlertEnabled() {
        return generalSettings.getBoolean("Enable_Idle_Alert", false);
    }
    public final boolean isWeblinkUploadEnabled() {
        return generalSettings.getBoolean("Enable_Weblink_Upload",true);
    }
    public final boolean isEnable2faTrustDevice() {
        return accountSettings.getBoolean("enable_2fa_trust_device",true);
    }

    public final boolean isAcdAddFileShown() {
        return generalSettings.getBoolean("API_Acd_Show_Add_File",true);
    }
    public final boolean isMeetPasswordEnabled() {
        return serviceSettings.getBoolean("enable_meet_password",false);
    }
    public final boolean isPasswordShowButtonEnabled() {
        return generalSettings.getBoolean("Enable_Password_Show_Button",true);
    }

    @Deprecated
    public final boolean isDeprecatedFlag() {
        // Always returns false, whatever the org's settings are.
        return false;
    }

    public final boolean isFileUploadEnabled() {
        return generalSettings.getBoolean("enable_file_upload", false);
    }

    public final boolean isChatWorkspaceEnabled() {
        return accountSettings.getBoolean("enable_chat_workspace", true);
    }

    public final boolean isServiceRequestEnabled() {
        return accountSettings.getBoolean("enable_service_request", false);
    }

    public final boolean isActionEntriesHidden() {
        return generalSettings.getBoolean("Hide_Action_Entries", false);
    }

    public final boolean isJumioEnabled() {
        return generalSettings.getBoolean("Enable_Jumio", false);
    }

    public final boolean isFormEnabled() {
        return generalSettings.getBoolean("Enable_Form", true);
    }

    /** The org has the paid calling plan of its vendor (the dashboard's call buttons). */
    public final boolean isPaidVendor() {
        return generalSettings.getBoolean("Is_Paid_Vendor", false);
    }

    /** The option the project screen checks before offering a call (ProjectViewModel.isCallAvailable). */
    public boolean isEnabledFlag() {
        return isCallEnabled();
    }

    public final boolean isCallEnabled() {
        return generalSettings.getBoolean("Enable_Call", true);
    }

    public final boolean isCallInClientPortalShown() {
        return generalSettings.getBoolean("Show_Call_In_ClientPortal", false);
    }

    public final boolean isApprovalEnabled() {
        return generalSettings.getBoolean("Enable_Approval", true);
    }

    public final boolean isFileRequestEnabled() {
        return generalSettings.getBoolean("Enable_File_Request", true);
    }

    public final boolean isESignEnabled() {
        return generalSettings.getBoolean("enable_e-sign", true);
    }

    public final boolean isCopyToEnabled() {
        return generalSettings.getBoolean("enable_copy_to", true);
    }

    public final boolean isAddFileShown() {
        return generalSettings.getBoolean("Show_Add_File", true);
    }

    public final boolean isClientNotificationSettingsEnabled() {
        return generalSettings.getBoolean("Enable_Client_Notification_Settings", true);
    }

    public final boolean isScheduleEnabled() {
        // An alias of isScheduleMeetingEnabled, so both follow the same UI tag and its true
        // default.
        return isScheduleMeetingEnabled();
    }

    public final boolean isScheduleMeetingEnabled() {
        return generalSettings.getBoolean("UI_Enable_Schedule_Meeting", true);
    }

    public final boolean isMeetRequestEnabled() {
        return generalSettings.getBoolean("Enable_Meet_Request", true);
    }

    /** The org makes every scheduled meeting locked. */
    public final boolean isLockedMeetingEnforced() {
        return generalSettings.getBoolean("Enforce_Locked_Meeting", false);
    }

    /** The org makes every scheduled meeting members-only. */
    public final boolean isMemberOnlyEnforced() {
        return generalSettings.getBoolean("Enforce_Member_Only_Meeting", false);
    }

    public final boolean isPresenceStatusEnabled() {
        return generalSettings.getBoolean("Enable_Presence_Status", true);
    }

    public final boolean isCalendarEnabled() {
        return generalSettings.getBoolean("Enable_Calendar", true);
    }

    public final boolean isQrCodeEnabled() {
        return generalSettings.getBoolean("Enable_QRCode", true);
    }

    /** Pages may be drawn on locally (the viewer's "draw" tool). */
    public final boolean isLocalDrawEnabled() {
        return generalSettings.getBoolean("Enable_Local_Draw", true);
    }

    /** A page may be added to a comment from the viewer's menu. */
    public final boolean isAddToCommentEnabled() {
        return generalSettings.getBoolean("Enable_Add_To_Comment", true);
    }

    /** Members may record video clips of pages (the page viewer's recording mode). */
    public final boolean isVideoRecordAllowed() {
        return generalSettings.getBoolean("Enable_Video_Record", true);
    }

    public final boolean isRecordingEnabled() {
        // An alias that follows Enable_Recording_Meetings, which defaults to true when the org
        // does not set it.
        return isRecordingMeetingsEnabled();
    }

    /** Meetings of this org start with recording on. */
    public final boolean getStartFlag() {
        // Follows START_WITH_RECORDING, which is false unless the org sets it.
        return isStartWithRecording();
    }

    public final boolean isRecordingMeetingsEnabled() {
        return generalSettings.getBoolean("Enable_Recording_Meetings", true);
    }

    public final boolean isAcknowledgementEnabled() {
        return generalSettings.getBoolean("Enable_Acknowledgement", true);
    }

    /** An out-of-office status must name a backup user. */
    public boolean isBackupUserRequired() {
        return isOooMandateBackupUser();
    }

    public boolean isHideDashboard() {
        return isClientDashboardHidden();
    }

    public boolean isSignEnabled() {
        return isESignEnabled();
    }

    public boolean isClientNotificationAllowed() {
        return isClientNotificationSettingsEnabled();
    }

    public boolean isMeetSupported() {
        return isMeetAllowed();
    }

    public boolean isMeetVideoEnabled() {
        return isMeetVideoShown();
    }

    /** Quick links of type JWT get a token appended to their URL. */
    public boolean isJwtAuthEnabled() {
        return serviceSettings.getBoolean("enable_jwt_auth", false);
    }

    /** The org lets members invite others (the feature member lists and chat settings check). */
    public boolean isFeatureEnabled() {
        return isInvitationFeatureEnabled();
    }

    /** The org shows its users' info (as the user name setting). */
    public boolean isUserInfoShown() {
        return isUserNameVisible();
    }

    public boolean isOrgNameShown() {
        // Defaults to true, so the org name is shown unless the org turns the tag off.
        return generalSettings.getBoolean("Show_Org_Name", true);
    }

    /** The org's sign-in config, as buildSummary. */
    public OrgConfig getOrgConfig() {
        // Builds a new OrgConfig on each call, so changes made to the returned object are not kept
        // here.
        return buildSummary();
    }
}
