/*
 * Re-exports view ids from the generated R class as constants under the same names, so callers can
 * reach them through this holder. It keeps no state, and outside code cannot create an instance.
 */
package mep;

/**
 * View id resource ids under the names callers use; each reads the generated R.
 */
public final class ViewIds {
    public static final int action_dismiss_all = R.id.action_dismiss_all;
    public static final int btn_dismiss_all = R.id.btn_dismiss_all;
    public static final int cover_view = R.id.cover_view;
    public static final int empty_view = R.id.empty_view;
    public static final int loading_progress = R.id.loading_progress;
    public static final int progress_bar = R.id.progress_bar;
    public static final int recycler_view = R.id.recycler_view;
    public static final int toolbar = R.id.toolbar;
    public static final int tv_content = R.id.tv_content;
    public static final int tv_name = R.id.tv_name;
    public static final int tv_time = R.id.tv_time;
    public static final int tv_title = R.id.tv_title;
    public static final int unread_indicator = R.id.unread_indicator;

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private ViewIds() {
    }
}
