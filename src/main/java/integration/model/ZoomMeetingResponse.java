package integration.model;

/**
 * The reply to a meeting created through the integration server.
 */
public class ZoomMeetingResponse extends ZoomBaseResponse {
    public Meeting meeting;

    public Meeting getMeeting() {
        return meeting;
    }

    /** The created meeting: its id on the meeting account, its join link and password. */
    public static class Meeting {
        public String id;
        public String join_url;
        public String password;

        public String getMeetingId() {
            return id;
        }

        public String getJoinUrl() {
            return join_url;
        }

        public String getPassword() {
            return password;
        }
    }
}
