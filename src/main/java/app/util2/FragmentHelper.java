package app.util2;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Adds, finds, hides and removes fragments in a container. Transactions are committed allowing
 * state loss, so a call made while the host is being saved is not lost with an exception.
 */
public class FragmentHelper {

    public static Fragment findFragment(FragmentManager fm, int containerId) {
        return fm.findFragmentById(containerId);
    }

    public static Fragment findFragment(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag);
    }

    /**
     * args, when not null, become the fragment's arguments.
     */
    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, int containerId) {
        addFragment(fm, fragment, args, null, containerId);
    }

    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, String tag, int containerId) {
        if (args != null) {
            fragment.setArguments(args);
        }
        fm.beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss();
    }

    public static void addTaggedFragment(FragmentManager fm, Fragment fragment, Bundle args, String tag, int containerId) {
        addFragment(fm, fragment, args, tag, containerId);
    }

    /**
     * Hides the fragment with that exit animation.
     */
    public static void hideFragment(FragmentManager fm, Fragment fragment, int exitAnim) {
        fm.beginTransaction().setCustomAnimations(0, exitAnim).hide(fragment).commitAllowingStateLoss();
    }

    /**
     * Removes whatever fragment is in the container; nothing when it is empty.
     */
    public static void removeFragment(FragmentManager fm, int containerId) {
        Fragment fragment = fm.findFragmentById(containerId);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public static View findView(View root, int id) {
        return root != null ? root.findViewById(id) : null;
    }
}
