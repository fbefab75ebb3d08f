package feed;

/**
 * Where a message of this device stands in being sent.
 */
public enum MessageStatus {
    NORMAL,
    SENDING,
    FAILED
}
