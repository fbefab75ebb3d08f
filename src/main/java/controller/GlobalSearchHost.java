package controller;

import androidx.fragment.app.Fragment;

/**
 * A controller whose screen the host app shows: the global search.
 */
public interface GlobalSearchHost extends ChatHolder {
    Fragment createFragment();
}
