package session;

/**
 * How the meet manager's helpers start or join a meet: the scheduled meet started once its binder
 * is up to date (ScheduledMeetListener), the anonymous join (JoinAnonymousSessionCallback).
 */
public class MeetOptions {

    public static class StartParams {
        /** Start with audio / video: the meet's binder gets the call flag first. */
        public boolean audioEnabled;
        public boolean videoEnabled;
        /** The meet's topic (the binder's name). */
        public String displayName;
        public String boardId;
        /** The binder was still syncing when the meet started. */
        public boolean syncing;
        public boolean recordEnabled;
        public String meetId;
        public String passcode;
        public String userName;
        public String email;
    }

    /** How a 1:1 call is started from a chat (MeetActionUtils): media, the org session, the chat's meet. */
    public static class Args {
        public boolean audioOn;
        public boolean videoOn;
        /** The signed-in user's org session. */
        public app.workspace.GroupManager session;
        /** The meet of the chat the call is started from. */
        public app.model2.UserBinder userBinder;
        public boolean recording;
    }
}
