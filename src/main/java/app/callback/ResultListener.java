package app.callback;

public interface ResultListener {
    /**
     * Delivers the result to the listener as a SwipeMenu.
     */
    public abstract void onResult(SwipeMenu swipeMenu);
}
