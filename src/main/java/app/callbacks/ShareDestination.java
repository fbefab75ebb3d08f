package app.callbacks;

/**
 * Where shared items are sent.
 */
public interface ShareDestination {
}
