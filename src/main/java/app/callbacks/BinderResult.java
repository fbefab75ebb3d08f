package app.callbacks;

import app.model2.UserBinder;

/**
 * The outcome of loading a binder: the binder as loaded.
 */
public final class BinderResult {
    private final UserBinder binder;

    public BinderResult(UserBinder binder) {
        this.binder = binder;
    }

    public UserBinder getBinder() {
        return binder;
    }
}
