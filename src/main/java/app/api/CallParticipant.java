package app.api;

import android.os.Parcelable;

/**
 * One participant of a call session, with the state of its invitation.
 */
public interface CallParticipant extends Parcelable {

    State getState();

    /**
     * Declared in the order of SessionRoster.InviteResponse, whose ordinal fromValue takes.
     */
    enum State {
        WAIT_FOR_RESPONSE,
        NO_RESPONSE,
        JOINED,
        LEFT;

        public static State fromValue(int value) {
            State[] states = values();
            return value >= 0 && value < states.length ? states[value] : NO_RESPONSE;
        }
    }
}
