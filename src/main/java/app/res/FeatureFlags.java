/*
 * Collects bool resource ids under the names callers use and answers feature questions for the
 * current build and session. The int constants are plain ids from app.res.R, which the unqualified
 * R names here because no other R is imported. The isXxx methods do not read their bool
 * themselves; they pass its id to the shared FeatureToggles and return its answer. The other
 * methods read settings from elsewhere: upload file types from a string array, upload limits from
 * UserCapUtil, meeting vendor details from a MeetInfo, and meet service types from the current
 * group. Only getFileTypes needs an instance, reached through getInstance.
 */
package app.res;

import feature.FeatureToggles;

/**
 * Feature flag (bool) resource ids under the names callers use; each reads the generated R.
 */
public final class FeatureFlags {
    /**
     * These ids are only keys. A caller gets true or false with Resources.getBoolean or by passing
     * the id to FeatureToggles.isEnabled. An id whose resource is absent from the build fails at
     * compile time rather than at run time.
     */
    public static final int ALLOW_CHAT_ACTIONS = R.bool.ALLOW_CHAT_ACTIONS;
    public static final int CONTENT_SHARING = R.bool.CONTENT_SHARING;
    public static final int COPY_FILE = R.bool.COPY_FILE;
    public static final int COPY_FILES = R.bool.COPY_FILES;
    /**
     * CREATE_BINDER and createBinder read different resources, as do COPY_FILE and COPY_FILES,
     * VOICE_INPUT and voiceInput, and SCREEN_CAPTURE and allow_screen_capture. Setting one of a
     * pair in the resources leaves the other unchanged.
     */
    public static final int CREATE_BINDER = R.bool.CREATE_BINDER;
    public static final int DELETE_V2 = R.bool.DELETE_V2;
    public static final int HIDE_LOGO = R.bool.HIDE_LOGO;
    public static final int INVITE_BY_EMAIL = R.bool.INVITE_BY_EMAIL;
    public static final int LOCAL_CHAT = R.bool.LOCAL_CHAT;
    public static final int MAKE_HOST_FEATURE = R.bool.MAKE_HOST_FEATURE;
    public static final int MEMBER_PROFILE = R.bool.MEMBER_PROFILE;
    public static final int OPEN_NON_PREVIEW_FILE = R.bool.OPEN_NON_PREVIEW_FILE;
    public static final int RECALL_MESSAGE = R.bool.RECALL_MESSAGE;
    public static final int SCREEN_CAPTURE = R.bool.SCREEN_CAPTURE;
    public static final int TODO_DELETE = R.bool.TODO_DELETE;
    public static final int UPLOAD_OPTION = R.bool.UPLOAD_OPTION;
    public static final int VOICE_INPUT = R.bool.VOICE_INPUT;
    public static final int allowShare = R.bool.allowShare;
    public static final int allow_screen_capture = R.bool.allow_screen_capture;
    public static final int audio_event_handling = R.bool.audio_event_handling;
    public static final int camera = R.bool.camera;
    public static final int chat_interaction_enabled = R.bool.chat_interaction_enabled;
    public static final int confirmDelete = R.bool.confirmDelete;
    public static final int confirm_delete_reply = R.bool.confirm_delete_reply;
    public static final int createBinder = R.bool.createBinder;
    public static final int delete_reply = R.bool.delete_reply;
    public static final int disable_video_watermark = R.bool.disable_video_watermark;
    public static final int dismiss_host_dialog = R.bool.dismiss_host_dialog;
    public static final int enable_comment_in_clip = R.bool.enable_comment_in_clip;
    public static final int enable_comment_on_non_preview_file = R.bool.enable_comment_on_non_preview_file;
    public static final int enable_make_host = R.bool.enable_make_host;
    public static final int eventActionItems = R.bool.eventActionItems;
    public static final int isTablet = R.bool.isTablet;
    /**
     * meet_repeat and repeat_meet likewise name two separate bool resources, and so do
     * enable_make_host and MAKE_HOST_FEATURE.
     */
    public static final int meet_repeat = R.bool.meet_repeat;
    public static final int open_conversation = R.bool.open_conversation;
    public static final int open_profile = R.bool.open_profile;
    public static final int pin_permission_check = R.bool.pin_permission_check;
    public static final int profile_details_enabled = R.bool.profile_details_enabled;
    public static final int repeat_meet = R.bool.repeat_meet;
    public static final int showLockBadge = R.bool.showLockBadge;
    public static final int showVerifiedIcon = R.bool.showVerifiedIcon;
    public static final int show_attach_button = R.bool.show_attach_button;
    public static final int show_current_binder = R.bool.show_current_binder;
    public static final int show_guest_badge = R.bool.show_guest_badge;
    public static final int show_member_profile = R.bool.show_member_profile;
    public static final int support_enabled = R.bool.support_enabled;
    public static final int use_accent_badge = R.bool.use_accent_badge;
    public static final int use_brand_text_color = R.bool.use_brand_text_color;
    public static final int voiceInput = R.bool.voiceInput;

    /**
     * Each isXxx method below passes FeatureToggles.getInstance().isEnabled a bool resource id
     * that has no constant above and returns its result unchanged. Nothing is cached here, so
     * every call asks FeatureToggles again.
     */
    public static boolean isMeetInviteEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.meet_invite_enabled);
    }

    public static boolean isCallInviteEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.call_invite_enabled);
    }

    /**
     * isCallEnabled, isVoipEnabled, isVoipCallEnabled and isPeerCallEnabled each check a different
     * resource id, so one of them being true says nothing about the others.
     */
    public static boolean isCallEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.call_enabled);
    }

    public static boolean isClipEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.clip_enabled);
    }

    public static boolean isPeerCallEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.peer_call_enabled);
    }

    public static boolean isSttEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.stt_enabled);
    }

    public static boolean isTelephonyEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.telephony_enabled);
    }

    public static boolean isVoipEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.voip_enabled);
    }

    public static boolean isAudioFeatureEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.audio_feature_enabled);
    }

    public static boolean isVideoSupported() {
        return FeatureToggles.getInstance().isEnabled(R.bool.video_supported);
    }

    public static boolean isVideoToggleAllowed() {
        return FeatureToggles.getInstance().isEnabled(R.bool.video_toggle_allowed);
    }

    public static boolean isRecordingEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.recording_enabled);
    }

    public static boolean isRecordingAvailable() {
        return FeatureToggles.getInstance().isEnabled(R.bool.recording_available);
    }

    public static boolean isFileShareEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.file_share_enabled);
    }

    public static boolean isCallRetryEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.call_retry_enabled);
    }

    public static boolean isMemberStatusEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.member_status_enabled);
    }

    public static boolean isLiveMeetEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.live_meet_enabled);
    }

    public static boolean isActionsTabEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.actions_tab_enabled);
    }

    public static boolean isFilesTabEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.files_tab_enabled);
    }

    public static boolean isJoinTimeEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.join_time_enabled);
    }

    public static boolean isVoipCallEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.voip_call_enabled);
    }

    /**
     * Host, presenter and self unmute are three separate toggles; turning one on in the resources
     * does not turn on the others.
     */
    public static boolean isHostUnmuteEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.host_unmute_enabled);
    }

    public static boolean isPresenterUnmuteEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.presenter_unmute_enabled);
    }

    public static boolean isSelfUnmuteEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.self_unmute_enabled);
    }

    public static boolean isDialInEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.dial_in_enabled);
    }

    public static boolean isInviteEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.invite_enabled);
    }

    public static boolean isInviteDuringMeetEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.invite_during_meet_enabled);
    }

    public static boolean isScheduledAudioJoinEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.scheduled_audio_join_enabled);
    }

    public static boolean isJoinMuted() {
        return FeatureToggles.getInstance().isEnabled(R.bool.join_muted);
    }

    /**
     * Created once when the class is initialised; because the constructor is private, this is the
     * only FeatureFlags object there is.
     */
    private static final FeatureFlags INSTANCE = new FeatureFlags();

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    /** The file types this app build lets users upload (values/appbase.xml; empty: any). */
    public java.util.List<String> getFileTypes() {
        // Reads the string array on every call and caches nothing, so each call builds a new list.
        // Arrays.asList returns a fixed-size list backed by the array, so callers that add or
        // remove entries get UnsupportedOperationException.
        return java.util.Arrays.asList(core.AppContext.getContext().getResources().getStringArray(R.array.upload_file_types));
    }

    /**
     * What the signed-in user's plan lets them upload (from its settings; added by APPUI for
     * AndroidUtils): the allowed file types (none listed: any) and the largest size (0: any).
     */
    public static limits.UploadLimits getUploadLimits() {
        // The list from UserCapUtil is normalised before use: both null and an empty list become
        // null in UploadLimits, while a list such as ["pdf", "docx"] is passed on as it is. The
        // maximum body size goes in unchanged.
        java.util.List<String> types = app.util2.UserCapUtil.getAllowedFileTypes();
        return new limits.UploadLimits(types == null || types.isEmpty() ? null : types,
                app.util2.UserCapUtil.getClientMaxBodySize());
    }

    /**
     * The outside meeting service a scheduled meet runs on (type, join URL, meeting id, host), or
     * null for a meet of this app's own service.
     */
    public static app.interactor.VendorMeetRepository.VendorMeetServiceData buildVendorServiceData(contact.MeetInfo meetInfo) {
        // meetInfo must be non-null, because its getter is called with no check. A type of null or
        // "" marks a meet of this app's own service, and the method returns null before any other
        // field is read.
        String type = meetInfo.getVendorServiceType();
        if (type == null || type.isEmpty()) {
            return null;
        }
        // The second argument is always null here. The join URL, meeting id and host user id are
        // passed from meetInfo without checks, so any of them may be null.
        return new app.interactor.VendorMeetRepository.VendorMeetServiceData(type, null, meetInfo.getVendorJoinUrl(),
                meetInfo.getVendorMeetId(), meetInfo.getHostUserId());
    }

    /** The org's meet service types (one "SERVICE_DEFAULT": meets start directly). */
    public static java.util.List<String> getMeetServiceTypes() {
        // Reads the list from the group held by MepCoreManager's group manager on each call;
        // nothing is stored in this class, so the result follows whatever group is current.
        return app.workspace.MepCoreManager.getInstance().getGroupManager().getGroup().getMeetServiceTypes();
    }

    private FeatureFlags() {
    }
}
