package service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.model2.Group2;
import app.model2.User;
import app.model2.UserTeam;
import contact.ContactInfo;
import invite.InviteRequest;
import app.workspace.MepCoreManager;

/**
 * The meeting services the organization offers (its "Session_Service_Types" setting): the app's own
 * meetings (SERVICE_DEFAULT), Zoom (SERVICE_ZOOM) and meetings held elsewhere (SERVICE_OFFLINE).
 */
public class MeetServiceUtil {

    private static Group2 org() {
        return MepCoreManager.getInstance().getGroupManager().getGroup();
    }

    /**
     * The service a new meeting uses unless the user picks another.
     */
    public static String getDefaultServiceType(Context context) {
        Group2 org = org();
        return org != null ? org.getDefaultServiceType() : "SERVICE_DEFAULT";
    }

    /**
     * The services to choose from, in the order the picker shows them.
     */
    public static List<String> getEnabledServices() {
        List<String> services = new ArrayList<>();
        Group2 org = org();
        if (org == null || org.isServiceDefault()) {
            services.add("SERVICE_DEFAULT");
        }
        if (org != null && org.isZoomService()) {
            services.add("SERVICE_ZOOM");
        }
        if (org != null && org.isServiceOffline()) {
            services.add("SERVICE_OFFLINE");
        }
        return services;
    }

    /**
     * The invitees of a meeting from the picked contacts: users by id (or by email when they have
     * none yet), teams by id, other contacts by their email or phone number.
     */
    public static InviteRequest toInviteeIds(List<ContactInfo<?>> contacts) {
        List<String> userIds = new ArrayList<>();
        List<String> emails = new ArrayList<>();
        List<String> phones = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        if (contacts != null) {
            for (ContactInfo<?> contact : contacts) {
                Object o = contact.getObject();
                if (o instanceof UserTeam) {
                    teamIds.add(((UserTeam) o).getTeamId());
                } else if (o instanceof User && ((User) o).getUserId() != null) {
                    userIds.add(((User) o).getUserId());
                } else if (contact.getEmail() != null && !contact.getEmail().isEmpty()) {
                    emails.add(contact.getEmail());
                } else if (contact.getPhoneNumber() != null && !contact.getPhoneNumber().isEmpty()) {
                    phones.add(contact.getPhoneNumber());
                }
            }
        }
        InviteRequest request = new InviteRequest();
        request.setUserIds(userIds);
        request.setEmails(emails);
        request.setPhoneNumbers(phones);
        request.setTeamIds(teamIds);
        return request;
    }
}
