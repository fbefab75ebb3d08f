package com.belrazo.binder.ui.page.image;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.page.PageFragment;

/** The content of an image page inside its PageFragment; the selection it shows is the page's. */
public class PageImageFragment extends Fragment {

    /** Drops the selected element of the page. */
    public void clearSelection() {
        Fragment parent = getParentFragment();
        if (parent instanceof PageFragment) {
            ((PageFragment) parent).clearSelection();
        }
    }
}
