package callback;

/**
 * Hands out a value on request (a host-app hook).
 */
public interface Provider<T> {
    T get();
}
