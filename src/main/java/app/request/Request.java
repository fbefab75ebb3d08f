package app.request;

/**
 * Marks the holders of a queued comment or file operation's arguments.
 */
public interface Request {
}
