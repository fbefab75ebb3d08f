package meeting.join;

import meeting.JoinMeetingData;

/**
 * What a guest typed to join a meeting by its session code (the join screen hands it to the
 * meeting's info screen and the waiting room): the code, its password, the guest's name and
 * email; the JoinMeetingData of that session code.
 */
public class JoinParams extends JoinMeetingData {

    public JoinParams(String sessionCode) {
        super(sessionCode);
    }

    public String getSessionCode() {
        return getMeetingId();
    }

    public String getUserName() {
        return getName();
    }

    public void setUserName(String userName) {
        setName(userName);
    }
}
