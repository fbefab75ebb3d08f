package app.resource;

/**
 * Marks the holders of a queued resource operation's arguments.
 */
public interface ResourceFactory {
}
