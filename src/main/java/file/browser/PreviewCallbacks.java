package file.browser;

import app.model2.BinderPage;

/**
 * Callbacks of the page previews of a file.
 */
public interface PreviewCallbacks {

    /** A tap on a page preview, or its check box toggled. */
    interface OnPreviewClickListener {
        void onPreviewClick(BinderPage page);

        void onPageChecked(BinderPage page, boolean isChecked);
    }
}
