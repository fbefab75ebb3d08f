package app.sdk;

/**
 * Hears that a plan limit of meetings was reached (UserCapUtil).
 */
public interface MeetListener {
    /**
     * Too many users for a board.
     */
    void onLimitReached();

    /**
     * count users would be in the meeting; limit is the most the plan allows.
     */
    void onUsersLimit(long limit, long count);
}
