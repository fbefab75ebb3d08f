package core;

/**
 * Local broadcast actions sent and received inside the app (LocalBroadcastManager). The chat
 * screen's speech-to-text refresh is the stop broadcast SttInputController sends, so the names the
 * chat screen listens under are that same action.
 */
public final class BinderEvents {

    private static final String PREFIX = "com.belrazo.binder.action.";

    public static final String ACTION_SYSTEM_EVENT = PREFIX + "SYSTEM_EVENT";
    public static final String ACTION_USER_ACTIVE = PREFIX + "USER_ACTIVE";
    public static final String ACTION_OPEN_CHAT = PREFIX + "OPEN_CHAT";
    public static final String ACTION_OPEN_BINDER = PREFIX + "OPEN_BINDER";
    public static final String ACTION_OPEN_MEMBER_PROFILE = PREFIX + "OPEN_MEMBER_PROFILE";
    public static final String ACTION_CLOSE = PREFIX + "CLOSE";
    public static final String ACTION_MEET_ENDED = PREFIX + "MEET_ENDED";
    public static final String ACTION_VOICE_RECORD = PREFIX + "VOICE_RECORD";
    public static final String ACTION_REQUEST_SIGN_DONE_TO_OPEN_BOARD_AFTER_LOCK_FILE =
            PREFIX + "REQUEST_SIGN_DONE_TO_OPEN_BOARD_AFTER_LOCK_FILE";
    public static final String INVITE_ACTION = PREFIX + "INVITE";

    /** Sent when speech-to-text input stops. */
    public static final String ACTION_STOP_STT = PREFIX + "STOP_STT";
    public static final String ACTION_STT = ACTION_STOP_STT;
    public static final String ACTION_STT_REFRESH = ACTION_STOP_STT;
    public static final String ACTION_REFRESH = ACTION_STOP_STT;
    public static final String ACTION_STT_RESET = PREFIX + "STT_RESET";

    private BinderEvents() {
    }
}
