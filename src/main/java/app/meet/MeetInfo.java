/*
 * Builds the read-only meeting description that call code consumes through CallConnection. It does
 * this by copying values out of a UserBinder in one constructor pass. A few getters still consult
 * the wrapped binder live. Parcelling sends only the binder's id and object id. The receiving side
 * rebuilds a binder from those two strings and runs the same constructor again. Identity follows
 * the wrapped binder, so equality, hashing and any cache keyed on MeetInfo depend on
 * UserBinder.equals.
 */
package app.meet;

import call.CallConnection;
import app.api.MeetSettings;
import app.core.UserModel;
import app.model2.MeetRecord;
import app.model2.KeyValueItem;
import app.model2.UserBinder;
import peer.Peer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;
import java.util.Objects;

/**
 * Snapshot of a UserBinder taken at construction. Most values are copied into final fields and do not
 * follow later changes to it. isMuteOnEntry and isLocked read the UserBinder directly instead.
 */
public class MeetInfo implements CallConnection {
    /**
     * Because the rebuilt instance goes through the constructor, every copied field is recomputed
     * from a binder that has only id and object id set. So topic, times and similar values are
     * whatever that sparse binder yields, not the sender's values.
     */
    public static final Parcelable.Creator<MeetInfo> CREATOR = new Parcelable.Creator<MeetInfo>() {
        @Override
        public MeetInfo createFromParcel(Parcel in) {
            // Reads the two strings in the same order writeToParcel writes them: id, then object
            // id. Only these two travel, so the rebuilt MeetInfo is derived from a UserBinder holding
            // just them.
            String meetPtr = in.readString();
            String tag = in.readString();
            UserBinder binder2 = new UserBinder();
            binder2.setId(meetPtr);
            binder2.setObjectId(tag);
            return new MeetInfo(binder2);
        }

        @Override
        public MeetInfo[] newArray(int size) {
            return new MeetInfo[size];
        }
    };
    private final UserBinder meet;
    private final Peer owner;
    private final String topic;
    private final String meetId;
    private final boolean recording;
    private final long createTime;
    private final long updateTime;
    private final long expireTime;
    private final long lastActive;
    private final String ownerId;
    private final String ownerName;
    private final boolean waitingRoom;
    private final boolean muteOnEntry;
    private final boolean secured;
    private final String password;
    private final String hostName;
    private final int userCount;
    private final boolean locked;
    private final MeetSettings settings;
    private final boolean configEnabled;
    /**
     * This field is not parcelled and the constructor does not set it, so it starts at 10 and
     * returns to 10 after a parcel round trip unless setMaxParticipants is called again.
     */
    private int maxParticipants = 10;
    private long timestamp;

    public MeetInfo(UserBinder meet) {
        this.timestamp = meet.getRevision();
        this.meetId = meet.getMeetSessionKey();
        this.topic = meet.getMeetTopic();
        this.owner = new UserModel(meet.getInnerBoard().getOwner());
        // The meet counts as recording exactly when a record resource exists. The two fields below
        // take that resource's URL and display name, and both are null when there is no resource.
        this.recording = meet.getMeetRecordResource() != null;
        this.createTime = meet.getMeetStartTime();
        this.updateTime = meet.getMeetEndTime();
        this.expireTime = meet.getScheduledStartTime();
        this.lastActive = meet.getScheduledEndTime();
        MeetRecord mr = meet.getMeetRecordResource();
        this.ownerId = mr != null ? mr.getUrl() : null;
        this.ownerName = mr != null ? mr.getDisplayName() : null;
        this.waitingRoom = meet.isRecurringMeet();
        // Compares the RSVP status, fetched with the flag true, against 10. This copied field is
        // separate from isMuteOnEntry(), which reads tags live and can disagree with it.
        this.muteOnEntry = meet.getRsvpStatusIgnoreDismiss(true) == 10;
        this.password = meet.getMeetAgenda();
        this.hostName = meet.getMeetUrl();
        this.locked = meet.isPasswordProtected();
        this.secured = meet.isPrivate();
        this.userCount = meet.getVendorServiceType();
        // Settings are parsed only for an ended meet with a non-empty statistics string; every
        // other case leaves them null. Malformed JSON makes Gson throw here, which fails the whole
        // constructor.
        if (meet.isMeetEnded()) {
            String statistics = meet.getMeetStatistics();
            this.settings = !TextUtils.isEmpty(statistics) ? new Gson().fromJson(statistics, MeetSettings.class) : null;
        } else {
            this.settings = null;
        }
        // Must run after settings is assigned. isConfigEnabled reads the field, and calling it
        // earlier would see null and always give false.
        this.configEnabled = isConfigEnabled();
        this.meet = meet;
    }

    private boolean isConfigEnabled() {
        return settings != null && settings.isEnabled();
    }

    @Override
    public Peer getOwner() {
        return owner;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public String getMeetId() {
        return meetId;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    public int getUserCount() {
        return userCount;
    }

    public UserBinder getMeet() {
        return meet;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equality and hashCode depend only on the wrapped UserBinder. Two snapshots of the same meet
     * compare equal even if their copied fields differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!(o instanceof MeetInfo))
            return false;
        return meet.equals(((MeetInfo)o).meet);
    }

    @Override
    public int hashCode() {
        return Objects.hash(meet);
    }

    /**
     * Reads the binder's tags at call time rather than a copied value. It returns true at the
     * first non-null entry whose key matches and whose value is exactly "1". For example, tags
     * [(key,"0"), (key,"1")] gives true, while a null tag list or values like "true" give false.
     */
    public boolean isMuteOnEntry() {
        List<KeyValueItem> tags = meet.getTags();
        if (tags != null) {
            for (KeyValueItem tag : tags) {
                if (tag != null && "API_mute_participants_upon_entry".equals(tag.getKey())) {
                    if (tag.getValue().equals("1")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    /**
     * Reads the binder's call flag live. It does not use the locked field, which was copied from
     * isPasswordProtected() at construction.
     */
    public boolean isLocked() {
        return getMeet().isCallFlagOn();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, id first and then object id, must match the read order in
        // CREATOR.createFromParcel. Swapping either side would rebuild a binder with the two
        // values exchanged.
        dest.writeString(meet.getId());
        dest.writeString(meet.getObjectId());
    }

    public void setMaxParticipants(int maxParticipants) {
        this.maxParticipants = maxParticipants;
    }
}
