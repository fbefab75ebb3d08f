package app.control;

/**
 * An object the host app hands out and later gives back: clear() drops what it holds (its
 * callbacks, its cache entry). One that holds nothing to drop keeps the default.
 */
public interface Releasable {
    default void clear() {
    }
}
