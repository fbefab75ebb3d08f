package com.belrazo.binder.ui.page;

import androidx.fragment.app.Fragment;

/** Base of the template list pages; the handler set at start serves all of them. */
public abstract class BaseTemplateListFragment extends Fragment {

    private static PageHandler handler;

    /** Serves the template list pages. */
    public interface PageHandler {
    }

    public static void setHandler(PageHandler pageHandler) {
        handler = pageHandler;
    }

    public static PageHandler getHandler() {
        return handler;
    }
}
