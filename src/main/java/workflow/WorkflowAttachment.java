package workflow;

/**
 * The board a call's meet is started on (app.call3.MeetCallController).
 */
public class WorkflowAttachment {

    public static class Builder {
        /** The meet's topic. */
        public String title;
        /** The meet shows in the chat it is started from. */
        public boolean visible;
        /** The call's type. */
        public int type;
        /** The chat the meet is started from. */
        public String boardId;
        public int flags;
    }
}
