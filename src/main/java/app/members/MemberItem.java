/*
 * Wraps a user for the members list, caching its display name and resolving an RSVP answer from
 * either an explicitly set value or the user's stored RSVP status, which the adapter reads when
 * binding and sorting.
 */
package app.members;

import app.model2.BoardUser;
import app.model2.User;

import app.util2.DisplayNameUtils;

public class MemberItem<T extends User> {

    private T member;
    private String displayName;
    private Boolean rsvp = null;

    public MemberItem(T member) {
        this.member = member;
    }

    public static MemberItem<User> of(User member) {
        return new MemberItem<>(member);
    }

    /**
     * Computed once and cached. A null member caches the empty string, but a null contact name is
     * not cached and is looked up again on the next call.
     */
    public String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }
        if (member == null) {
            displayName = "";
            return "";
        }

        if (member instanceof User) {
            displayName = DisplayNameUtils.getContactName(member);
        }

        return displayName;
    }

    public T getMember() {
        return member;
    }

    public Boolean getRsvp() {
        if (rsvp == null && member instanceof BoardUser && ((BoardUser) member).getRsvpStatus() != null) {
            // the member's answer as the members list fetched it (MembersPresenterImpl): 10 accepted, 20 declined
            int status = ((BoardUser) member).getRsvpStatus();
            return status == 10 ? Boolean.TRUE : status == 20 ? Boolean.FALSE : null;
        }
        return rsvp;
    }

    public void setRsvp(Boolean rsvp) {
        this.rsvp = rsvp;
    }

}
