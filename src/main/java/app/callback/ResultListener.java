package app.callback;

public interface ResultListener {
    /**
     * Delivers the result to the listener as a SwipeMenuCreator.
     */
    public abstract void onResult(SwipeMenuCreator swipeMenu);
}
