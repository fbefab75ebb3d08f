package core;

/**
 * Raised by a meet component when it cannot offer an action for the meet it is bound to.
 */
public class MeetComponentException extends RuntimeException {

    public MeetComponentException(String message) {
        super(message);
    }
}
