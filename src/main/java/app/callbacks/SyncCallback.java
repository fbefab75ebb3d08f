package app.callbacks;

/**
 * Marks the holders of a queued feed sync's arguments.
 */
public interface SyncCallback {
}
