package base;

/**
 * Back-press support of pages hosted by an activity that manages its own page stack: the host asks
 * the page on top first.
 */
public interface BackPressSupport {

    interface BackPressListener {
        /** True when the page handled the back press itself. */
        boolean isBackHandled();
    }
}
