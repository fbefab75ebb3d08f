/*
 * Carries the invitees as eleven string lists plus one map from org id to lists, and crosses
 * component borders as a Parcelable. Setters turn null into an empty collection and keep the given
 * object itself rather than a copy. Getters hand out the live collection, so a caller's changes
 * change the request. The parcel constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package invite;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Who is invited: user ids, emails, phone numbers, unique ids, teams... Each list is empty unless set.
 */
public class InviteRequest implements Parcelable {
    public static final String EXTRA_KEY = "invite_request";

    /**
     * Every field starts as an empty collection, so a fresh request has no invitees and its
     * getters return empty collections.
     */
    private List<String> userIds = new ArrayList<>();
    private List<String> emails = new ArrayList<>();
    private List<String> uniqueIds = new ArrayList<>();
    private List<String> teamIds = new ArrayList<>();
    private Map<String, List<String>> crossOrgUniqueIds = new HashMap<>();
    private List<String> phoneNumbers = new ArrayList<>();
    private List<String> groupIds = new ArrayList<>();
    private List<String> phones = new ArrayList<>();
    private List<String> companies = new ArrayList<>();
    private List<String> otherIds = new ArrayList<>();
    private List<String> names = new ArrayList<>();
    private List<String> orgUserIds = new ArrayList<>();

    public InviteRequest() {
    }

    /**
     * Reads in writeToParcel's order: the four lists, the map, then the seven other lists. Moving
     * or adding a field on one side only shifts every later read onto the wrong data.
     */
    protected InviteRequest(Parcel in) {
        userIds = in.createStringArrayList();
        emails = in.createStringArrayList();
        uniqueIds = in.createStringArrayList();
        teamIds = in.createStringArrayList();
        // The map arrives as a count followed by that many key and list pairs. crossOrgUniqueIds
        // already holds an empty map from its initializer, so put works here. Example: one org
        // with two ids is read as 1, then the org id, then a two-element list.
        int orgs = in.readInt();
        for (int i = 0; i < orgs; i++) {
            crossOrgUniqueIds.put(in.readString(), in.createStringArrayList());
        }
        phoneNumbers = in.createStringArrayList();
        groupIds = in.createStringArrayList();
        phones = in.createStringArrayList();
        companies = in.createStringArrayList();
        otherIds = in.createStringArrayList();
        names = in.createStringArrayList();
        orgUserIds = in.createStringArrayList();
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        // null becomes an empty list, so writeToParcel and callers see an empty list rather than
        // null.
        this.userIds = userIds == null ? new ArrayList<>() : userIds;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails == null ? new ArrayList<>() : emails;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = uniqueIds == null ? new ArrayList<>() : uniqueIds;
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    public void setTeamIds(List<String> teamIds) {
        this.teamIds = teamIds == null ? new ArrayList<>() : teamIds;
    }

    /** The unique ids of users of other orgs, by org id. */
    public Map<String, List<String>> getCrossOrgUniqueIds() {
        return crossOrgUniqueIds;
    }

    public void setCrossOrgUniqueIds(Map<String, List<String>> crossOrgUniqueIds) {
        this.crossOrgUniqueIds = crossOrgUniqueIds == null ? new HashMap<>() : crossOrgUniqueIds;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers == null ? new ArrayList<>() : phoneNumbers;
    }

    public List<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds == null ? new ArrayList<>() : groupIds;
    }

    public List<String> getPhones() {
        return phones;
    }

    public void setPhones(List<String> phones) {
        this.phones = phones == null ? new ArrayList<>() : phones;
    }

    public List<String> getCompanies() {
        return companies;
    }

    public void setCompanies(List<String> companies) {
        this.companies = companies == null ? new ArrayList<>() : companies;
    }

    public List<String> getOtherIds() {
        return otherIds;
    }

    public void setOtherIds(List<String> otherIds) {
        this.otherIds = otherIds == null ? new ArrayList<>() : otherIds;
    }

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names == null ? new ArrayList<>() : names;
    }

    public List<String> getOrgUserIds() {
        return orgUserIds;
    }

    public void setOrgUserIds(List<String> orgUserIds) {
        this.orgUserIds = orgUserIds == null ? new ArrayList<>() : orgUserIds;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(userIds);
        dest.writeStringList(emails);
        dest.writeStringList(uniqueIds);
        dest.writeStringList(teamIds);
        // The size goes first so the reader knows how many pairs follow; the HashMap's iteration
        // order does not matter because each key travels with its list.
        dest.writeInt(crossOrgUniqueIds.size());
        for (Map.Entry<String, List<String>> entry : crossOrgUniqueIds.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeStringList(entry.getValue());
        }
        dest.writeStringList(phoneNumbers);
        dest.writeStringList(groupIds);
        dest.writeStringList(phones);
        dest.writeStringList(companies);
        dest.writeStringList(otherIds);
        dest.writeStringList(names);
        dest.writeStringList(orgUserIds);
    }

    /**
     * Android rebuilds a request from a parcel through this static CREATOR; newArray makes the
     * typed arrays it needs.
     */
    public static final Creator<InviteRequest> CREATOR = new Creator<InviteRequest>() {
        @Override
        public InviteRequest createFromParcel(Parcel in) {
            return new InviteRequest(in);
        }

        @Override
        public InviteRequest[] newArray(int size) {
            return new InviteRequest[size];
        }
    };
}
