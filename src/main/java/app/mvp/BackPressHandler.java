package app.mvp;

/**
 * A screen that handles the back press itself. The hosting activity (base.BaseActivity) asks
 * each visible fragment that is a {@link BackPressListener}.
 */
public interface BackPressHandler {

    interface BackPressListener {
        /** True when the back press was consumed. */
        boolean handleBackPressed();
    }
}
