package app.callbacks;

/**
 * The state of a user waiting to be let into a meet (the roster's waiting_user_status).
 */
public enum MeetFile {
    pending(10),
    approved(20),
    blocked(30);

    private final int code;

    MeetFile(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The state with this code, or null for a roster that is not waiting (code 0 or unknown). */
    public static MeetFile fromCode(int code) {
        for (MeetFile state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return null;
    }
}
