package binder.members;

import androidx.fragment.app.Fragment;

/**
 * Pushes a fragment of the workspace members screens into the host activity
 * (WorkspaceMembersActivity), which puts it on its back stack.
 */
public interface SignerAdapter {
    void showFragment(Fragment fragment, String fragmentTag);

    default void navigateTo(Fragment fragment, String fragmentTag) {
        showFragment(fragment, fragmentTag);
    }
}
