package feed;

/**
 * Marks the holders of a queued feed (file or comment) operation's arguments.
 */
public interface FeedInfo {
}
