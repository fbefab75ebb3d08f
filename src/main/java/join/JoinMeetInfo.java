package join;

import android.text.TextUtils;

import meeting.JoinMeetingData;

/**
 * The signed-in user's join of a meeting by its session key, handed to the waiting room: the
 * JoinMeetingData of that key, named by the user's first and last name.
 */
public class JoinMeetInfo extends JoinMeetingData {

    private String firstName;
    private String lastName;

    public JoinMeetInfo(String sessionKey) {
        super(sessionKey);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
        updateName();
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        updateName();
    }

    private void updateName() {
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        String name = (first + " " + last).trim();
        setName(TextUtils.isEmpty(name) ? null : name);
    }
}
