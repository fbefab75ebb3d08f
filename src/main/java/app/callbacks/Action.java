package app.callbacks;

/**
 * Marks the holders of a queued comment operation's arguments.
 */
public interface Action {
}
