package app.callbacks;

/**
 * The state of a user waiting to be let into a meet (a roster's waiting_user_status).
 */
public enum WaitingStatus {
    pending(10),
    approved(20),
    blocked(30),
    /** The host's "remove" of a waiting user (WaitingRoomViewModel.blockWaitingRoomUser): read back as blocked. */
    denied(30);

    private final int code;

    WaitingStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The state with this code, or null for a roster that is not waiting (code 0 or unknown). */
    public static WaitingStatus fromCode(int code) {
        for (WaitingStatus state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return null;
    }
}
