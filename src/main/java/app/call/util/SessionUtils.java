/*
 * Static rules for how sessions, users, teams and boards are shown and what the current user may
 * do with them. Each rule is judged by the current user's role, taken from
 * MyProfileInteractorImpl's organization, and by the org config from MepCoreManager's group
 * manager. Name helpers walk fallback chains through name, phone, email and label. Visibility
 * helpers then decide whether that detail, the org name or a "-" placeholder is shown. Two methods
 * send local broadcasts about the session timeout.
 */
package app.call.util;


import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserTeam;
import app.model2.SsoOption;
import app.util2.BinderUtil;
import app.util2.PhoneFormatUtils;
import app.workspace.MepCoreManager;
import app.interactor.MyProfileInteractorImpl;
import core.AppContext;

public final class SessionUtils {

    /** A board of the company (the org's own board), shown as "Company" with a lock. */
    public static boolean isCompanyBinder(UserBinder binder) {
        return binder != null && binder.isOrgPublicBoard();
    }

    /**
     * True for an internal current user, or when the org makes user names visible, or when this
     * user's name is visible; a null user can pass only through the first two checks.
     */
    public static boolean canManageSession(User user) {
        return MyProfileInteractorImpl.getInstance().getOrganization().isInternalUser()
                || MepCoreManager.getInstance().getGroupManager().getOrgConfig().isUserNameVisible()
                || user != null && user.isNameVisible();
    }

    /**
     * user is dereferenced only when the current user is not a client user, so null is tolerated
     * only in that case.
     */
    public static boolean canEditSession(User user) {
        return MyProfileInteractorImpl.getInstance().getOrganization().isClientUser() || user.isInternalUser() || MepCoreManager.getInstance().getGroupManager().getOrgConfig().isClientNameVisible();
    }

    /**
     * Host here means only that the current user is internal.
     */
    public static boolean isHost() {
        User currentUser = MyProfileInteractorImpl.getInstance().getOrganization();
        return currentUser.isInternalUser();
    }

    /**
     * Only an internal current user qualifies, and only for items that are meets, scheduled meets
     * or visible meets.
     */
    public static boolean canOpenMeetingItem(UserBinder item) {
        User currentUser = MyProfileInteractorImpl.getInstance().getOrganization();
        return (currentUser.isInternalUser() && (item.isMeet() || item.isScheduledMeet() || BinderUtil.isVisibleMeet(item)));
    }

    /**
     * True when an internal current user looks at an enabled client user; a null user gives false.
     */
    public static boolean isUnsupportedSession(User user) {
        if (user == null) {
            return false;
        }

        User currentUser = MyProfileInteractorImpl.getInstance().getOrganization();
        return !user.isDisabled() && currentUser.isInternalUser() && user.isClientUser();
    }

    /** A team of clients, shown with the external badge. */
    public static boolean isExternalGroup(UserTeam team) {
        return team != null && team.isClientTeam();
    }

    public static boolean isExternalUser(User user) {
        return user != null && user.isExternalUser();
    }

    /** The line under a user's name: the email, else the phone number. */
    public static String getUserInfo(User user) {
        // When the email is empty the subtitle is returned as is, so the result is empty when both
        // phone numbers are empty too.
        String info = user.getEmail();
        return TextUtils.isEmpty(info) ? getSubtitle(user) : info;
    }

    public static boolean isNotifiableItem(UserTeam item) {
        if (item == null) {
            return false;
        }

        User currentUser = MyProfileInteractorImpl.getInstance().getOrganization();
        // Type 30 qualifies when the current user is internal and the board member whose id equals
        // the group id is an owner; type 20 qualifies for any internal current user; every other
        // type is refused.
        if (item.getGroupType() == 30) {
            BoardUser binderMember = item.getBinder().getMember(item.getGroupId());
            return currentUser.isInternalUser() && binderMember != null && binderMember.isOwner();
        } else if (item.getGroupType() == 20) {
            return currentUser.isInternalUser();
        } else {
            return false;
        }
    }

    /**
     * Asks local receivers for an immediate session-timeout check; a non-null intent goes along as
     * the next_task_intent extra.
     */
    public static void forceCheckSessionTimeout(Intent notificationIntent) {
        Log.d("MEPUIUtil", "forceCheckingSessionTimeout: notificationIntent={}", notificationIntent);
        Intent intent = new Intent();
        intent.setAction("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
        if (notificationIntent != null) {
            intent.putExtra("next_task_intent", notificationIntent);
        }
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
    }

    public static String getDisplayTitle(User sessionUser) {
        // Falls back to the email; the result is empty when both name and email are empty.
        String displayName = sessionUser.getName();
        if (TextUtils.isEmpty(displayName)) {
            displayName = sessionUser.getEmail();
        }
        return displayName;
    }

    public static String getSubtitle(User sessionUser) {
        // Falls back to the secondary phone number when the primary one is empty.
        String subTitle = sessionUser.getPhoneNumber();
        if (TextUtils.isEmpty(subTitle)) {
            subTitle = sessionUser.getSecondaryPhoneNumber();
        }
        return subTitle;
    }

    /**
     * Fallback for primary: the first name only when forceFirstName is set, then name, formatted
     * phone, email and formatted secondary phone; if all are empty, the label or "" is returned at
     * once, skipping the role checks.
     */
    public static String getDisplayName(User sessionUser, boolean forceFirstName, boolean showNameWhenHost, boolean showNameWhenGuest) {
        String primary = "";
        if (forceFirstName) {
            primary = sessionUser.getFirstName();
        }

        if (TextUtils.isEmpty(primary)) {
            primary = sessionUser.getName();
            if (TextUtils.isEmpty(primary)) {
                primary = PhoneFormatUtils.formatPhoneNumber(sessionUser.getPhoneNumber());
                if (TextUtils.isEmpty(primary)) {
                    primary = sessionUser.getEmail();
                    if (TextUtils.isEmpty(primary)) {
                        primary = PhoneFormatUtils.formatPhoneNumber(sessionUser.getSecondaryPhoneNumber());
                        if (TextUtils.isEmpty(primary)) {
                            String secondary = sessionUser.getLabel();
                            if (!TextUtils.isEmpty(secondary)) {
                                return secondary;
                            }
                            return "";
                        }
                    }
                }
            }
        }
        // A client viewer sees primary only with showNameWhenHost, else the label or the org name;
        // any other viewer needs showNameWhenGuest, else gets the label or "". Example: client
        // viewer, name Ann, empty label, flag false gives the org name.
        User currentUser = MyProfileInteractorImpl.getInstance().getOrganization();
        if (currentUser.isClientUser()) {
            if (showNameWhenHost) {
                return primary;
            } else {
                String secondary = sessionUser.getLabel();
                if (!TextUtils.isEmpty(secondary)) {
                    return secondary;
                }
                return MepCoreManager.getInstance().getGroupManager().getOrgConfig().getOrgName();
            }
        } else {
            if (showNameWhenGuest) {
                return primary;
            } else {
                String secondary = sessionUser.getLabel();
                if (!TextUtils.isEmpty(secondary)) {
                    return secondary;
                }
                return "";
            }
        }
    }

    public static String getSessionLabel(User user) {
        String label = user.getLabel();
        // A non-empty label is returned before any permission check.
        if (!TextUtils.isEmpty(label)) {
            return label;
        }
        String secondary = user.getCompany(); // not the name: the row's title shows that already
        if (TextUtils.isEmpty(secondary)) {
            secondary = PhoneFormatUtils.formatPhoneNumber(user.getPhoneNumber());
            if (TextUtils.isEmpty(secondary)) {
                secondary = user.getEmail();
                if (TextUtils.isEmpty(secondary)) {
                    secondary = PhoneFormatUtils.formatPhoneNumber(user.getSecondaryPhoneNumber());
                    if (TextUtils.isEmpty(secondary)) {
                        // Only a host falls back to the first name; when nothing is left the
                        // result is "-" before any role check.
                        if (isHost()) {
                            secondary = user.getFirstName();
                            if (TextUtils.isEmpty(secondary)) {
                                return "-";
                            }
                        } else {
                            return "-";
                        }
                    }
                }
            }
        }
        // Example: a client viewer, company set, canManageSession false and an internal user
        // returns the org name rather than the company.
        User currentUser = MyProfileInteractorImpl.getInstance().getOrganization();
        if (currentUser.isClientUser()) {
            if (canManageSession(user)) {
                return secondary;
            } else {
                if (user.isInternalUser()) {
                    return MepCoreManager.getInstance().getGroupManager().getOrgConfig().getOrgName();
                } else {
                    return "-";
                }
            }
        } else {
            // A non-client viewer sees the value only when canEditSession allows it.
            if (canEditSession(user)) {
                return secondary;
            } else {
                return "-";
            }
        }
    }

    public static void hideSessionTimeout() {
        // Sends the action as a local broadcast with no extras.
        Intent intent = new Intent();
        intent.setAction("com.belrazo.action.HIDE_SESSION_TIMEOUT");
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
    }

    public static boolean hasSessionLink(User user) {
        SsoOption ssoOption = MepCoreManager.getInstance().getGroupManager().getSsoOption();
        // Internal users are checked against internalIdpId and all others against clientIdpId; the
        // result is true when that id is non-empty.
        if (user.isInternalUser()) {
            return !TextUtils.isEmpty(ssoOption.internalIdpId);
        } else {
            return !TextUtils.isEmpty(ssoOption.clientIdpId);
        }
    }
}
