package app.interactor;

/**
 * Result of an asynchronous call, with the same success and failure names as ResultCallback.
 */
public interface Callback<T> extends ResultCallback<T> {
}
