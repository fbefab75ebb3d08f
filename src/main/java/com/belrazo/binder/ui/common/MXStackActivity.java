/*
 * Builds a bare FrameLayout with a fixed id as the whole content view. On first creation it fills
 * that container with a fragment created by reflection from the class name in the starting intent;
 * createIntent packs that name, its arguments and a tag for this class or any subclass.
 * pushFragment replaces the page in the same container and records the transaction on the back
 * stack under the tag, so popFragment and popToRoot unwind it. The first page is never on the back
 * stack, so it stays at the root. instantiate serves both the first page and pushes, and gives
 * null for any name that cannot become a fragment.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.util.Log;

import app.res.R;

import base.BaseActivity;

/**
 * Hosts one fragment named by class in the starting intent ({@link #EXTRA_FRAGMENT_CLASS}, with
 * its arguments under {@link #EXTRA_FRAGMENT_ARGS}); later pages are pushed on top of it and
 * popped with back. With {@link #EXTRA_FORCE_FULLSCREEN} the window hides the status bar.
 * Navigator flags 8 and 25 resolve to this class.
 */
public class MXStackActivity extends BaseActivity {
    private static final String TAG = "MXStackActivity";

    /**
     * These extra keys are shared with callers that build the intent themselves. The fragment
     * class must be a fully qualified name, since instantiate passes it to Class.forName.
     */
    public static final String EXTRA_FRAGMENT_CLASS = "primary_fragment_clazz";
    public static final String EXTRA_FRAGMENT_ARGS = "primary_fragment_args";
    public static final String EXTRA_FRAGMENT_TAG = "primary_fragment_tag";
    public static final String EXTRA_FORCE_FULLSCREEN = "force_fullscreen";

    /**
     * Created in onCreate, so the methods that read its id must not run before onCreate, or they
     * throw a NullPointerException.
     */
    private FrameLayout container;

    /**
     * A null activityClass falls back to this class. An empty class name or tag and null args are
     * left out of the intent, so onCreate sees them as absent; with no class name it finishes at
     * once.
     */
    public static Intent createIntent(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        Intent intent = new Intent(context, activityClass != null ? activityClass : MXStackActivity.class);
        if (!TextUtils.isEmpty(fragmentClass)) {
            intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass);
        }
        if (args != null) {
            intent.putExtra(EXTRA_FRAGMENT_ARGS, args);
        }
        if (!TextUtils.isEmpty(tag)) {
            intent.putExtra(EXTRA_FRAGMENT_TAG, tag);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The flag is set before super.onCreate and setContentView, so the window starts out
        // without the status bar.
        if (intent.getBooleanExtra(EXTRA_FORCE_FULLSCREEN, false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        // The fixed id lets the fragment manager find the container again when it restores pages
        // after re-creation. getContainerId and getCurrentFragment also look it up.
        container.setId(R.id.fragment_container);
        setContentView(container);
        if (savedInstanceState != null) {
            // the fragment manager restores the pages into the container
            return;
        }
        String clazz = intent.getStringExtra(EXTRA_FRAGMENT_CLASS);
        Fragment fragment = instantiate(clazz, intent.getBundleExtra(EXTRA_FRAGMENT_ARGS));
        // A missing, unknown or non-fragment class name leaves nothing to show, so the activity
        // closes instead of staying empty.
        if (fragment == null) {
            Log.w(TAG, "onCreate: no fragment to show for <{}>", clazz);
            finish();
            return;
        }
        String tag = intent.getStringExtra(EXTRA_FRAGMENT_TAG);
        // The first page is added without addToBackStack, so back from it closes the activity
        // rather than leaving an empty container. With no tag, it is tagged with the fragment's
        // simple class name.
        getSupportFragmentManager().beginTransaction()
                .replace(container.getId(), fragment, TextUtils.isEmpty(tag) ? fragment.getClass().getSimpleName() : tag)
                .commit();
    }

    /** The id of the view the pages are shown in. */
    public int getContainerId() {
        return container.getId();
    }

    /** The page on top. */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(container.getId());
    }

    /** Shows the named fragment above the current one; back returns to the current one. */
    public void pushFragment(String fragmentClass, Bundle args, String tag) {
        Fragment fragment = instantiate(fragmentClass, args);
        if (fragment != null) {
            pushFragment(fragment, tag);
        }
    }

    /**
     * The fragment tag and the back stack entry name are the same string. For example,
     * pushFragment(f, null) for a class FooFragment uses FooFragment for both.
     */
    public void pushFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        String name = TextUtils.isEmpty(tag) ? fragment.getClass().getSimpleName() : tag;
        fm.beginTransaction().replace(container.getId(), fragment, name).addToBackStack(name).commit();
    }

    /** Goes back one page; with none left, closes the activity. */
    public void popFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Pops the first back stack entry inclusively, so every pushed page goes and the page from
     * onCreate shows again. With nothing pushed it does nothing.
     */
    public void popToRoot() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Returns null, after logging where there is an error, for an empty name, a class that does
     * not extend Fragment, a missing class, or any runtime exception thrown while creating it.
     * Class.forName with false loads the class without initializing it, so the type check comes
     * before any of its static code runs. The fragment manager's factory then creates the
     * instance, and args are set only when non-null.
     */
    private Fragment instantiate(String clazz, Bundle args) {
        if (TextUtils.isEmpty(clazz)) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(clazz, false, getClassLoader());
            if (!Fragment.class.isAssignableFrom(cls)) {
                Log.w(TAG, "instantiate: <{}> is not a fragment", clazz);
                return null;
            }
            Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), clazz);
            if (args != null) {
                fragment.setArguments(args);
            }
            return fragment;
        } catch (ClassNotFoundException | RuntimeException e) {
            Log.e(TAG, "instantiate: cannot create <{}>", clazz, e);
            return null;
        }
    }
}
