/*
 * Hosts ContactsFragment under a toolbar with a search field and an invite item. onCreate
 * registers a local broadcast receiver for "action_invite_internal_user_success" that shows a
 * toast on rootView, and onDestroy unregisters it. Search text is forwarded to the fragment's
 * onSearchKeywordChanged. Expanding search hides both menu items and tells the fragment to show
 * its search view. Collapsing search rebuilds the menu through invalidateOptionsMenu. The invite
 * item is visible only when MepClientInternal allows inviting clients or has invite enabled.
 */
package com.belrazo.mepsdk.contact;

import base.BaseActivity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.res.DrawableIds;
import app.res.MepClientInternal;
import app.res.MenuRes;
import app.res.StringRes;
import sdk.ViewIds;
import app.res.LayoutRes;



import contacts.ContactsFragment;

import app.util2.ToastHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import core.AppContext;

public class ContactsActivity extends BaseActivity {

    private Toolbar toolbar;
    /**
     * Holds the restored or newly added fragment; each use is guarded by an instanceof
     * ContactsFragment check.
     */
    private Fragment currentFragment;
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ContactsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activityContacts);

        // rootView anchors the toast shown by invitedReceiver, which skips the toast while it is
        // null.
        rootView = findViewById(ViewIds.rootLayout);
        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        // Registers receiver to get notified when an internal user has been invited
        IntentFilter licenseFailedFilter = new IntentFilter("action_invite_internal_user_success");
        // LocalBroadcastManager delivers only broadcasts sent within this process; the matching
        // unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(invitedReceiver, licenseFailedFilter);

        // After recreation the restored fragment is reused, so a second copy is never added to the
        // container.
        currentFragment = getSupportFragmentManager().findFragmentById(ViewIds.contactsContainer);
        if (currentFragment == null) {
            currentFragment = new ContactsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(ViewIds.contactsContainer, currentFragment);
            transaction.commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(DrawableIds.icNavigationBack);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.contacts, menu);

        // Either condition alone is enough to show the invite item.
        boolean canInvite = MepClientInternal.canInviteClient() || MepClientInternal.isInviteEnabled();
        MenuItem inviteItem = menu.findItem(ViewIds.menuItemInvite);
        inviteItem.setVisible(canInvite);

        setupSearchView(menu);

        return true;
    }

    /**
     * Returning false lets SearchView carry out its default close behavior.
     */
    private static boolean onSearchClose() {
        return false;
    }

    private void setupSearchView(Menu menu) {
        MenuItem searchItem = menu.findItem(ViewIds.menuItemSearch);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(StringRes.searchHint));
        // Clears the AppCompat search plate's background when that view is present.
        View plate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if ( plate != null) {
            plate.setBackground(null);
        }
        searchView.setOnCloseListener(() -> onSearchClose());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submission is consumed without action, because filtering already happens on
                // every text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (currentFragment instanceof ContactsFragment) {
                    ((ContactsFragment) currentFragment).onSearchKeywordChanged(newText);
                }
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Both items stay hidden while search is expanded; the collapse handler brings
                // them back.
                menu.findItem(ViewIds.menuItemInvite).setVisible(false);
                menu.findItem(ViewIds.menuItemSearch).setVisible(false);
                if (currentFragment instanceof ContactsFragment) {
                    ((ContactsFragment) currentFragment).showSearchView(true);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Rebuilding calls onCreateOptionsMenu again, which re-applies the invite
                // visibility rule and sets up a fresh SearchView.
                ContactsActivity.this.invalidateOptionsMenu();
                if (currentFragment instanceof ContactsFragment) {
                    ((ContactsFragment) currentFragment).showSearchView(false);
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(invitedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == ViewIds.menuItemInvite) {
            // The invite menu is anchored to the view found under the invite item's id.
            MepClientInternal.showInviteMenu(this, findViewById(ViewIds.menuItemInvite), false);
        }
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver invitedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter admits only this one action.
            if ("action_invite_internal_user_success".equals(intent.getAction())) {
                if (rootView != null) {
                    ToastHelper.show(rootView, AppContext.getString(StringRes.inviteSentMessage), Toast.LENGTH_SHORT);
                }
            }
        }
    };
}
