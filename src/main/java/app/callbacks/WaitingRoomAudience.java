package app.callbacks;

/**
 * Who waits in a meeting's waiting room to be admitted: only guests (users from outside the
 * organization), or everyone. The value is the number stored with the meet.
 */
public enum WaitingRoomAudience {
    WAITING_ROOM_AUDIENCE_GUESTS(0),
    WAITING_ROOM_AUDIENCE_ALL(1);

    private final int value;

    WaitingRoomAudience(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values are taken for guests only.
     */
    public static WaitingRoomAudience fromValue(int value) {
        for (WaitingRoomAudience audience : values()) {
            if (audience.value == value) {
                return audience;
            }
        }
        return WAITING_ROOM_AUDIENCE_GUESTS;
    }
}
