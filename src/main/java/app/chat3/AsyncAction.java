package app.chat3;

/**
 * @param <T> parameter type
 * @param <K> callback type
 */
public abstract class AsyncAction<T, K> {

    protected K callback;

    /**
     * Subclasses may pass null here and notify their own listener instead.
     */
    protected AsyncAction(K callback) {
        this.callback = callback;
    }

    public abstract void execute(T params);
}
