/*
 * Carries a guest's join details between screens as a Parcelable. The meeting id is fixed at
 * construction, and name, email and password are set afterwards. writeToParcel writes the four
 * strings in a fixed order, and CREATOR reads them back in that same order. A field added or
 * reordered must change both places together.
 */
package meeting;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a guest entered to join a meeting (its session key, name, email and password), carried to
 * the waiting room and used to join once admitted.
 */
public class JoinMeetingData implements Parcelable {
    /**
     * Reads must mirror writeToParcel: the meeting id first, fed to the constructor, then name,
     * email and password. Null strings come back as null.
     */
    public static final Parcelable.Creator<JoinMeetingData> CREATOR = new Parcelable.Creator<JoinMeetingData>() {
        @Override
        public JoinMeetingData createFromParcel(Parcel in) {
            JoinMeetingData data = new JoinMeetingData(in.readString());
            data.name = in.readString();
            data.email = in.readString();
            data.password = in.readString();
            return data;
        }

        @Override
        public JoinMeetingData[] newArray(int size) {
            return new JoinMeetingData[size];
        }
    };
    /**
     * The only field without a setter; it is set only through the constructor.
     */
    private final String meetingId;
    private String name;
    private String email;
    private String password;

    public JoinMeetingData(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in CREATOR.
        dest.writeString(meetingId);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(password);
    }
}
