package callback;

/**
 * A listener for values of one kind, set by the host (the host app's delegate, a screen) and
 * called with each value as it comes.
 */
public interface Emitter<T> {
    void accept(T value);

    default void emit(T value) {
        accept(value);
    }

    /** The value is a chat to open (ChatController's opened-chat emitter). */
    default void open(T value) {
        accept(value);
    }

    default void post(T value) {
        accept(value);
    }
}
