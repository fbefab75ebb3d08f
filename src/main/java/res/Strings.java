/*
 * Holds string resource ids for the meeting failure and success messages, the invitation text and
 * a camera failure prompt. Each constant reads its id from the generated R, so callers can use
 * these names.
 */
package res;

/**
 * String resource ids under the names callers use; each reads the generated R.
 */
public final class Strings {
    public static final int failed_to_set_layout = R.string.failed_to_set_layout;
    public static final int meet_failed_to_mute_all = R.string.meet_failed_to_mute_all;
    public static final int meet_failed_to_stop_file_share = R.string.meet_failed_to_stop_file_share;
    public static final int meet_failed_trigger_recording = R.string.meet_failed_trigger_recording;
    public static final int meet_invitation_message = R.string.meet_invitation_message;
    public static final int meet_success_to_mute_all = R.string.meet_success_to_mute_all;
    public static final int mep_turn_on_camera_failed_please_try_again_or_call_with_phone = R.string.mep_turn_on_camera_failed_please_try_again_or_call_with_phone;

    private Strings() {
    }
}
