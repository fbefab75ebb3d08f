package app.binder.presenter;

import java.lang.ref.WeakReference;

/**
 * The binder presenter of the chat screen in front (the last one that came to the front).
 */
public final class PresenterRegistry {
    private static WeakReference<BinderPresenter> active = new WeakReference<>(null);

    private PresenterRegistry() {
    }

    public static void setActive(BinderPresenter presenter) {
        active = new WeakReference<>(presenter);
    }

    public static BinderPresenter getActive() {
        return active.get();
    }
}
