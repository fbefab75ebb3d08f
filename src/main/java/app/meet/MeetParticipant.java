/*
 * Wraps one roster entry as a CallParticipant. Name and id values are copied at construction,
 * while state and identity keep deferring to the wrapped SessionRoster. A parcel carries only the
 * roster's id and object id, and the receiver rebuilds a SessionRoster from them with a null first
 * argument.
 */
package app.meet;

import android.os.Parcel;
import android.os.Parcelable;

import app.api.CallParticipant;
import app.model2.SessionRoster;

public class MeetParticipant implements CallParticipant {
    public static final Parcelable.Creator<MeetParticipant> CREATOR = new Parcelable.Creator<MeetParticipant>() {
        @Override
        public MeetParticipant createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes: roster id, then object id.
            String boardId = in.readString();
            String tag = in.readString();
            SessionRoster r = new SessionRoster(null, boardId, tag);
            return new MeetParticipant(r);
        }

        @Override
        public MeetParticipant[] newArray(int size) {
            return new MeetParticipant[size];
        }
    };
    private final String participantId;
    private final String uniqueId;
    private final String displayName;
    private final SessionRoster info;
    private State state;

    public MeetParticipant(SessionRoster sessionRoster) {
        participantId = sessionRoster.getParticipantId();
        uniqueId = sessionRoster.getUniqueId();
        displayName = sessionRoster.getDisplayName();
        // The mapping goes through the InviteResponse ordinal, so reordering that enum's constants
        // changes which State is produced.
        state = State.fromValue(sessionRoster.getInviteState().ordinal());
        info = sessionRoster;
    }

    public SessionRoster getInfo() {
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        MeetParticipant participant = (MeetParticipant) o;
        // Equality and hashCode use only the wrapped roster. Participants with different copied
        // names still compare equal when their rosters do.
        return info.equals(participant.info);
    }

    /**
     * Recomputes from the roster on every call. The state field keeps only the value seen at
     * construction, so this result can differ from that field after the roster changes.
     */
    @Override
    public State getState() {
        return State.fromValue(info.getInviteState().ordinal());
    }

    @Override
    public int hashCode() {
        return info.hashCode();
    }

    @Override
    public String toString() {
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mParticipantId='" + participantId + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(info.getId());
        dest.writeString(info.getObjectId());
    }
}
