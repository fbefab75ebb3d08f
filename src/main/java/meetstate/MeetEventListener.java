/*
 * Callbacks for the single session-wide observer: a session being started, joined, left, ended,
 * updated and ticking, and its participant, duration and other limits being reached.
 */
package meetstate;

/**
 * Session-wide meeting events, reported through MeetEventMonitor.
 */
public interface MeetEventListener {
    void onSessionUpdated(String id, long start, long end);

    void onSessionStarted();

    void onSessionJoined(String id, long time);

    void onSessionEnded();

    void onParticipantLimitReached(long limit, long count);

    void onSessionLeft(String id, long time);

    void onSessionTick(long time);

    void onLimitExceeded(String id, long limit);

    void onDurationLimitReached(long durationMillis);
}
