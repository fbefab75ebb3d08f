package app.res;

import androidx.databinding.ObservableField;

import com.belrazo.mepwl.R;

import app.interactor.AppSession;
import core.AppContext;

/**
 * The app's configuration switches, each a bool resource (values/appbase.xml) named after the
 * switch, plus the flags that come from the signed-in user.
 */
public final class FeatureConfig {

    /** Whether the session may use the flagged features; observed by the screens that show them. */
    public static final ObservableField<Boolean> sessionFlagLiveData = new ObservableField<>(Boolean.TRUE);

    /** Kotlin callers read these two as fields. */
    public static boolean isExternalAllowed = true;
    public static boolean isTeamOnly = false;

    private FeatureConfig() {
    }

    private static boolean bool(int id) {
        return AppContext.getContext().getResources().getBoolean(id);
    }

    /** The signed-in user is a guest (no org membership). */
    public static boolean isGuest() {
        return AppSession.getInstance().getCurrentUser().isGuest();
    }

    /** The primary feature flags the app turns on (hasPrimaryFeatureFlag). */
    public static int primaryFlagMask() {
        return AppContext.getContext().getResources().getInteger(R.integer.feature_primary_flags);
    }

    public static int secondaryFlagMask() {
        return AppContext.getContext().getResources().getInteger(R.integer.feature_secondary_flags);
    }

    public static boolean isArchiveDisabled() {
        return bool(R.bool.feature_archive_disabled);
    }

    public static boolean isAvatarEnabled() {
        return bool(R.bool.feature_avatar_enabled);
    }

    public static boolean isBinderEnabled() {
        return bool(R.bool.feature_binder_enabled);
    }

    public static boolean isCanChatEnabled() {
        return bool(R.bool.feature_can_chat_enabled);
    }

    public static boolean isCompanyMember() {
        return bool(R.bool.feature_company_member);
    }

    /** Server-side search of business users and chats. */
    public static boolean isEnabled() {
        return bool(R.bool.feature_enabled);
    }

    public static boolean isExternalIndicatorEnabled() {
        return bool(R.bool.feature_external_indicator_enabled);
    }

    /** Meeting requests may not invite external participants. */
    public static boolean isFeatureBlocked() {
        return bool(R.bool.feature_feature_blocked);
    }

    /** Meeting requests may invite participants. */
    public static boolean isFeatureEnabled() {
        return bool(R.bool.feature_feature_enabled);
    }

    public static boolean isFeatureUserPresenceEnabled() {
        return bool(R.bool.feature_feature_user_presence_enabled);
    }

    /** Web views may open file:// URLs. */
    public static boolean isFileAccessAllowed() {
        return bool(R.bool.feature_file_access_allowed);
    }

    public static boolean isGuestEnabled() {
        return bool(R.bool.feature_guest_enabled);
    }

    public static boolean isInactiveHidden() {
        return bool(R.bool.feature_inactive_hidden);
    }

    public static boolean isLiveChatEnabled() {
        return bool(R.bool.feature_live_chat_enabled);
    }

    public static boolean isNotificationSettingsDisabled() {
        return bool(R.bool.feature_notification_settings_disabled);
    }

    public static boolean isOnlyOutOfOfficeShown() {
        return bool(R.bool.feature_only_out_of_office_shown);
    }

    public static boolean isPageBasedUserList() {
        return bool(R.bool.feature_page_based_user_list);
    }

    public static boolean isPingUserAlertsEnabled() {
        return bool(R.bool.feature_ping_user_alerts_enabled);
    }

    public static boolean isPresenceEnabled() {
        return bool(R.bool.feature_presence_enabled);
    }

    public static boolean isRenameEnabled() {
        return bool(R.bool.feature_rename_enabled);
    }

    public static boolean isRestricted() {
        return bool(R.bool.feature_restricted);
    }

    /** Meet participants are shown as members of the same org. */
    public static boolean isSameOrg() {
        return bool(R.bool.feature_same_org);
    }

    public static boolean isSelfCoverDisabled() {
        return bool(R.bool.feature_self_cover_disabled);
    }

    public static boolean isSelfCoverEnabled() {
        return bool(R.bool.feature_self_cover_enabled);
    }

    public static boolean isSettingsHidden() {
        return bool(R.bool.feature_settings_hidden);
    }

    public static boolean isShowOffline() {
        return bool(R.bool.feature_show_offline);
    }

    public static boolean isShowSelfOnline() {
        return bool(R.bool.feature_show_self_online);
    }

    public static boolean isSortDisabled() {
        return bool(R.bool.feature_sort_disabled);
    }

    public static boolean isSsoEnabled() {
        return bool(R.bool.feature_sso_enabled);
    }

    public static boolean isStatusEnabled() {
        return bool(R.bool.feature_status_enabled);
    }

    public static boolean isSupGuest() {
        return bool(R.bool.feature_sup_guest);
    }

    public static boolean isVoiceEnabled() {
        return bool(R.bool.feature_voice_enabled);
    }
}
