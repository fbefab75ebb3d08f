package app.scheduler;

import java.util.ArrayList;
import java.util.List;

import app.model2.User;
import contact.ContactInfo;

/**
 * What the meeting-request screen has been given so far: who asks (owner) and hosts, the members
 * of the step (hosts), the contacts asked, the request's details, how long the meeting is
 * (minutes) and within how many days it should take place; the details are the meeting's settings.
 */
public class MeetInputData {
    private User owner;
    private User host;
    private List<User> hosts;
    private List<ContactInfo<?>> contacts;
    private MeetRequest.MeetRequestDetails details;
    private int duration;
    private int days;
    private boolean flexibleTime;

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public User getHost() {
        return host;
    }

    public void setHost(User host) {
        this.host = host;
    }

    public List<User> getHosts() {
        return hosts;
    }

    public void setHosts(List<User> hosts) {
        this.hosts = hosts;
    }

    /** The step's members, marked as such in the participant list. */
    public List<User> getMarkedUsers() {
        return hosts;
    }

    public List<ContactInfo<?>> getContacts() {
        return contacts;
    }

    public void setContacts(List<ContactInfo<?>> contacts) {
        this.contacts = contacts;
    }

    /** The contacts the user added or removes (the list the screen edits). */
    public List<ContactInfo<?>> getEditableParticipants() {
        return contacts;
    }

    /** Everybody asked: the contacts, then the step's members not among them. */
    public List<ContactInfo<?>> getAllContacts() {
        List<ContactInfo<?>> all = new ArrayList<>();
        if (contacts != null) {
            all.addAll(contacts);
        }
        if (hosts != null) {
            for (User user : hosts) {
                boolean listed = false;
                for (ContactInfo<?> contact : all) {
                    if (contact.getObject() instanceof User && user.getUserId() != null
                            && user.getUserId().equals(((User) contact.getObject()).getUserId())) {
                        listed = true;
                        break;
                    }
                }
                if (!listed) {
                    all.add(ContactInfo.fromUserObject(user));
                }
            }
        }
        return all;
    }

    /** The participant list as shown: everybody asked. */
    public List<ContactInfo<?>> getParticipants() {
        return getAllContacts();
    }

    public MeetRequest.MeetRequestDetails getDetails() {
        return details;
    }

    public void setDetails(MeetRequest.MeetRequestDetails details) {
        this.details = details;
    }

    /** Minutes. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Days the meeting may be scheduled in. */
    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getScheduleWindowDays() {
        return days;
    }

    public void setScheduleWindowDays(int days) {
        this.days = days;
    }

    public boolean isFlexibleTime() {
        return flexibleTime;
    }

    public void setFlexibleTime(boolean flexibleTime) {
        this.flexibleTime = flexibleTime;
    }

    /** The meeting's settings the scheduler edits: the request's details. */
    public MeetRequest.MeetRequestDetails getMeetSettings() {
        return details;
    }
}
