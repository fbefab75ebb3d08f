/*
 * Builds the main window in code: a title bar, a content frame and a bottom tab bar with one tab
 * per fragment class name in TABS. Selecting a tab runs showTab. It finds that tab's fragment by
 * its class-name tag or creates it, detaches the others and attaches or adds this one, so each tab
 * keeps its fragment while hidden. showTitleOf then refills the title bar, which only the timeline
 * fragment uses. From creation to destruction the window listens to the shared profile interactor
 * for a data upgrade.
 */
package com.belrazo.mepsdk.internal.landing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.mepsdk.common.DataUpgradingActivity;
import com.belrazo.mepsdk.timeline.TimelineFragment;
import com.belrazo.mepwl.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import base.BaseActivity;

/**
 * The main window: one tab per area, the dashboard, the chats (timeline), the calendar and the
 * profile, each a fragment made from its class name and kept while the window lives. The calendar
 * tab renames its tab (setTabTitle).
 */
public class MainActivity extends BaseActivity {
    private static final String STATE_TAB = "main_tab";
    /**
     * Each class name is also the fragment's tag in the fragment manager, and its index is the
     * tab's menu item id, so this order is the tab order.
     */
    protected static final String[] TABS = {
            "com.belrazo.mepsdk.dashboard.DashboardFragment2",
            "com.belrazo.mepsdk.timeline.TimelineFragment",
            "com.belrazo.mepsdk.calendar.CalendarFragment",
            "com.belrazo.mepsdk.profile.ProfileFragment",
    };
    /**
     * Matched to TABS by index; it needs at least as many entries as TABS, or the menu loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TITLES = {
            R.string.signin_tab_home, R.string.signin_tab_chats, R.string.signin_tab_calendar, R.string.signin_tab_profile,
    };

    private BottomNavigationView tabs;
    private FrameLayout titleBar;

    /** While the server upgrades the account's data, the blocking upgrade screen comes up; it reopens the window when done. */
    private final MyProfileInteractor.MyProfileListener upgradeListener = new MyProfileInteractor.MyProfileListener() {
        @Override
        public void onUserUpgrading() {
            startActivity(DataUpgradingActivity.createIntent(MainActivity.this));
        }
    };

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, so the
        // flag is added only then.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        titleBar = new FrameLayout(this);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.signin_main_content);
        // Height 0 with weight 1 gives the content frame all the space left between the title bar
        // and the tab bar.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        tabs = new BottomNavigationView(this);
        tabs.setId(R.id.signin_main_tabs);
        // each tab shows its word (four tabs would otherwise name only the selected one)
        tabs.setLabelVisibilityMode(com.google.android.material.navigation.NavigationBarView.LABEL_VISIBILITY_LABELED);
        Menu menu = tabs.getMenu();
        for (int i = 0; i < TABS.length; i++) {
            // The item id is the index into TABS, which the selection listener passes straight to
            // showTab; the chats tab, second in TABS, gets id 1.
            menu.add(Menu.NONE, i, i, TITLES[i]);
        }
        tabs.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // After recreation the fragment manager has already restored the tagged fragments, but the
        // title bar is built in code, so only the title of the one fragment still attached is
        // shown again.
        if (savedInstanceState == null) {
            showTab(0);
        } else {
            for (String name : TABS) {
                Fragment shown = getSupportFragmentManager().findFragmentByTag(name);
                if (shown != null && !shown.isDetached()) {
                    showTitleOf(shown);
                }
            }
        }
        // Registering before the status check catches an upgrade that starts later, and the direct
        // call below handles one already under way.
        MyProfileInteractorImpl.getInstance().addProfileListener(upgradeListener);
        if (MyProfileInteractorImpl.getInstance().getUpgradeStatus() == MyProfileInteractor.UpgradeState.UPGRADING) {
            upgradeListener.onUserUpgrading();
        }
    }

    @Override
    protected void onDestroy() {
        MyProfileInteractorImpl.getInstance().removeProfileListener(upgradeListener);
        super.onDestroy();
    }

    private void showTab(int index) {
        String name = TABS[index];
        // Reusing the existing fragment means switching back shows that tab's kept state instead
        // of a fresh fragment.
        Fragment f = getSupportFragmentManager().findFragmentByTag(name);
        if (f == null) {
            f = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), name);
        }
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        for (String tag : TABS) {
            Fragment other = getSupportFragmentManager().findFragmentByTag(tag);
            // Detach destroys the other fragment's view but keeps the fragment in the manager, so
            // its tag still finds it on the next switch.
            if (other != null && other != f && !other.isDetached()) {
                t.detach(other);
            }
        }
        // A fresh fragment is added under its class name as tag, so later lookups find it; one
        // already attached (its tab tapped again) is left as it is.
        if (f.isDetached()) {
            t.attach(f);
        } else if (!f.isAdded()) {
            t.add(R.id.signin_main_content, f, name);
        }
        t.commit();
        showTitleOf(f);
    }

    /** The chats tab gives its title view (the mode menu, which opens the archived chats): it sits above the tab. */
    private void showTitleOf(Fragment f) {
        titleBar.removeAllViews();
        if (f instanceof TimelineFragment) {
            // commit runs later, so the pending transaction is forced here to attach the timeline
            // fragment before its title view is requested.
            getSupportFragmentManager().executePendingTransactions();
            View title = ((TimelineFragment) f).getTitleView(this);
            // If the returned view still has a parent, such as this bar from an earlier call, it
            // is taken out first, because addView throws IllegalStateException for a view that
            // already has one.
            if (title.getParent() != null) {
                ((ViewGroup) title.getParent()).removeView(title);
            }
            titleBar.addView(title);
        }
    }

    /** A tab's fragment renames its tab. */
    public void setTabTitle(String title, Class<?> tab) {
        // The tab is found by the class's full name; a class not in TABS changes nothing.
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tab.getName())) {
                tabs.getMenu().getItem(i).setTitle(title);
            }
        }
    }
}
