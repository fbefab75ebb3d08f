package app.interactor;

/**
 * Result of a list fetch, with the same success and failure names as ResultCallback.
 */
public interface ListCallback<T> extends ResultCallback<T> {
}
