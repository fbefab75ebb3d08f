/*
 * Builds an invite request from a contact list by sorting each entry's wrapped object into user
 * ids, emails or team ids. Users marked excluded are skipped. A user with a non-empty id adds only
 * that id; otherwise the user adds its email, if present. Each list on the request is created on
 * first use, so a category with no entries stays null rather than empty. A null contact list
 * yields null instead of a request.
 */
package app.call.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.model2.User;
import app.model2.UserTeam;

import contact.ContactInfo;

import invite.InviteRequest;

public class FeedIdCollector {

    public static InviteRequest collectFeedIds(List<ContactInfo> contacts) {
        final InviteRequest inviteRequest;
        // An empty but non-null list still yields a request, with all three lists left null.
        if (contacts != null) {
            inviteRequest = new InviteRequest();
            for (final ContactInfo spinnerItem : contacts) {
                // Objects that are neither User nor UserTeam fall through both branches and are
                // ignored.
                Object contact = spinnerItem.getObject();
                if (contact instanceof User) {
                    User user = (User) contact;
                    if (!user.isExcluded()) {
                        final String userId = user.getUserId();
                        // The id takes priority over the email: a user with id "u1" and email
                        // "a@b" adds only "u1". Values are not de-duplicated, so the same id twice
                        // is added twice.
                        if (!TextUtils.isEmpty(userId)) {
                            if (inviteRequest.getUserIds() == null) {
                                inviteRequest.setUserIds(new ArrayList<>());
                            }
                            inviteRequest.getUserIds().add(userId);
                        } else {
                            final String email = user.getEmail();
                            if (!TextUtils.isEmpty(email)) {
                                if (inviteRequest.getEmails() == null) {
                                    inviteRequest.setEmails(new ArrayList<>());
                                }
                                inviteRequest.getEmails().add(email);
                            }
                        }
                    }
                } else if (contact instanceof UserTeam) {
                    UserTeam userGroup = (UserTeam) contact;
                    // Teams with an empty group id are dropped without any log.
                    if (!TextUtils.isEmpty(userGroup.getGroupId())) {
                        if (inviteRequest.getTeamIds() == null) {
                            inviteRequest.setTeamIds(new ArrayList<>());
                        }
                        inviteRequest.getTeamIds().add(userGroup.getGroupId());
                    }
                }
            }
        } else {
            inviteRequest = null;
        }

        return inviteRequest;
    }

}
