/*
 * Runs the screen for starting a new chat. It opens with either a contact picker seeded with
 * invited members from the launching intent, or a chat-list fragment that picks one contact for a
 * private chat or opens the member picker. The toolbar menu is rebuilt whenever the top fragment
 * changes. Search text sets the state of the Done button. Done sends the trimmed text and the
 * picked contacts to the presenter, which answers through onBinderCreated or onError. The screen
 * also closes on a local broadcast or when the fragment back stack empties.
 */
package com.belrazo.mepsdk.internal.landing;

import chatcreation.ChatCreationPresenter;
import chatcreation.ChatCreationPresenterImpl;
import chatcreation.ChatCreationView;

import base.BaseActivity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ui.InsetsHelper;
import app.call.util.ViewUtils;
import app.chat3.PrivateChatAction;
import app.interactor.MyProfileInteractorImpl;
import app.model2.UserBinder;
import app.res.AppRegistry;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import core.ViewIds;
import app.util2.UserCapUtil;

import contact.ContactInfo;

import contacts2.ActionViewController;
import contacts2.AddMembersFragment;
import contacts.ChatListBasePresenter;
import contacts2.ContactPickerHost;
import contacts2.ContactsFragment;
import contacts2.MemberPickerView;

import app.interactor.Callback2;

import dialog.AlertDialogBuilder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import res.SearchViewIds;

import java.util.ArrayList;
import java.util.List;

public class CreateChatActivity extends BaseActivity implements
        ChatCreationView,
        ActionViewController,
        MemberPickerView.MemberPickerListener {

    private static final String TAG = "CreateChatActivity";

    /**
     * Set only when a ContactsFragment is added, in onCreate with the invited-members extra or in
     * onCreateProjectClick, and null until then.
     */
    private ContactPickerHost membersFragment;
    private ChatCreationPresenter presenter;
    private MenuItem searchMenuItem;
    /**
     * Set only when onCreate adds a ChatListBasePresenter, so the search callbacks check it for
     * null before each use.
     */
    private MemberPickerView pickerListener;
    private Drawable defaultNavIcon;
    /**
     * Holds the latest search text from the member picker. Done is enabled only while its trimmed
     * value is non-empty, and new ContactsFragment instances receive it as the "data" argument.
     */
    private String queryText = "";
    private Button doneButton;
    private View loadingView;
    private Toolbar toolbar;
    private TextView titleView;

    /**
     * Submits only when the trimmed search text is non-empty, so "  ann " is sent as "ann". The
     * Done button, loading view and picker items stay swapped until restoreInputState runs.
     */
    private void submitInvitedMembers(View view) {
        if (membersFragment != null) {
            String text = membersFragment.getSearchText();
            if (!TextUtils.isEmpty(text.trim())) {
                doneButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                membersFragment.setItemsEnabled(false);
                List<ContactInfo> contacts = membersFragment.getContacts();
                presenter.inviteMembers(text.trim(), contacts);
            }
            // Cleared whether or not anything was submitted, so blank input also resets the stored
            // text.
            queryText = "";
        }
    }

    /**
     * The selected flag is ignored; the current search text is read back from the picker instead.
     */
    private void onSelectedMembersChanged(boolean selected) {
        queryText = membersFragment.getSearchText();
        updateDoneButton();
    }

    /**
     * Same handling as onSelectedMembersChanged, registered for a ContactsFragment opened from the
     * intent extra.
     */
    private void onPickerSelectionChanged(boolean selected) {
        queryText = membersFragment.getSearchText();
        updateDoneButton();
    }

    /**
     * Undoes the UI changes made by submitInvitedMembers. Its dialog arguments are unused, which
     * lets onError call it with null and -1.
     */
    private void restoreInputState(DialogInterface dialog, int which) {
        doneButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        membersFragment.setItemsEnabled(true);
    }

    /**
     * The dialog cannot be cancelled, so it closes only through the positive button, and
     * restoreInputState always runs when it does.
     */
    private void showErrorDialog(int title, int message, int positiveBtn) {
        new AlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveBtn, ((dialog, which) -> {
                    restoreInputState(dialog, which);
                }))
                .setCancelable(false)
                .show();
    }

    /**
     * Runs after every back-stack change and reacts to whichever fragment is now in the container.
     */
    private void onBackStackChanged() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(ViewIds.fragmentContainer);

        if (fragment instanceof ChatListBasePresenter) {
            invalidateOptionsMenu();
            // Going back to the chat list clears queryText, so the next picker opened from it
            // starts with empty search text.
            queryText = "";
        } else if (fragment instanceof AddMembersFragment) {
            invalidateOptionsMenu();
        } else if (fragment instanceof ContactsFragment) {
            invalidateOptionsMenu();
        } else {
            // Popping the last entry leaves the container empty, and the activity closes instead
            // of showing a blank screen.
            finish();
        }
    }

    /**
     * doneButton exists only after the menu has been built for a ContactsFragment, hence the null
     * check.
     */
    private void updateDoneButton() {
        if (doneButton != null) {
            doneButton.setEnabled(!TextUtils.isEmpty(queryText.trim()));
        }
    }

    private void setupSearchMenu(Menu menu) {
        // Only the first call captures the icon, so later menu rebuilds never overwrite it with
        // the icon set on the next line.
        if (defaultNavIcon == null) {
            defaultNavIcon = toolbar.getNavigationIcon();
        }
        toolbar.setNavigationIcon(DrawableIds.navigationIcon);
        titleView.setText(StringRes.titleCreateChat);

        getMenuInflater().inflate(MenuRes.menuSearch, menu);
        searchMenuItem = menu.findItem(ViewIds.searchItem);
        SearchView search = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // The search plate's background is removed when that view can be found.
        View plate = search.findViewById(SearchViewIds.searchPlate);
        if (plate != null) {
            plate.setBackground(null);
        }
        search.setQueryHint(getString(StringRes.searchHint));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke is passed to the picker as its status text.
                if (pickerListener != null) {
                    pickerListener.setStatusText(query);
                }
                return true;
            }
        });
        searchMenuItem.setChecked(true);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding search shows the empty view and turns loading off; collapsing reverses
                // both changes.
                if (pickerListener != null) {
                    pickerListener.setEmptyVisible(true);
                }
                if (pickerListener != null) {
                    pickerListener.setLoading(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (pickerListener != null) {
                    pickerListener.setEmptyVisible(false);
                }
                if (pickerListener != null) {
                    pickerListener.setLoading(true);
                }
                return true;
            }
        });
    }

    /**
     * A null contact is ignored before any progress indicator is shown.
     */
    private void createPrivateChat(ContactInfo contact) {
        if (contact == null) {
            return;
        }

        ProgressHelper.show(this);
        PrivateChatAction action = new PrivateChatAction(new Callback2<String>() {
            @Override
            public void onSuccess(String binderId) {
                Log.e(TAG, "CreatePrivateChat: success");
                ProgressHelper.hide();
                // The activity finishes before the new chat is opened, so going back from the chat
                // skips this screen.
                finish();
                AppRegistry.openChat(binderId, 0L, null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Errors are only logged and the progress is hidden, leaving the user on this
                // screen.
                Log.e(TAG, "CreatePrivateChat: errorCode={}, errorMsg={}", errorCode, errorMsg);
                ProgressHelper.hide();
            }
        });
        action.execute(contact.getUserObject());
    }

    /**
     * Lets other components close this screen by sending a local broadcast with this action. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_close_activity".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
                finish();
            }
        }
    };

    public static Intent createIntent(Context context, List<ContactInfo> invitedMembers) {
        Intent intent = new Intent(context, CreateChatActivity.class);
        // An application context has no task of its own, so the activity has to start in a new
        // one.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The cast requires callers to pass an ArrayList or null. A null list still sets the
        // extra, and onCreate then opens the picker with no invited members.
        intent.putParcelableArrayListExtra("extra_arg_invited_members",
                (ArrayList)invitedMembers);

        return intent;
    }

    /**
     * The top inset becomes toolbar padding and the bottom inset becomes fragment-container
     * padding; all other padding is kept.
     */
    private void applyWindowInsets(View fragmentView, int top, int bottom) {
        ViewUtils.applyPadding(toolbar,
                toolbar.getPaddingStart(),
                top,
                toolbar.getPaddingEnd(),
                toolbar.getPaddingBottom()
        );

        ViewUtils.applyPadding(fragmentView,
                fragmentView.getPaddingStart(),
                fragmentView.getPaddingTop(),
                fragmentView.getPaddingEnd(),
                bottom
        );
    }

    @Override
    public void onBinderCreated(UserBinder binder) {
        new OpenChat(this, null).open(binder);
        finish();
    }

    @Override
    public void collapseActionView() {
        // Collapses the search only while it is expanded.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.layoutCreateChat);
        // Registered before any fragment is added, so a close broadcast works from the start.
        IntentFilter intent = new IntentFilter("action_close_activity");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intent);
        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        titleView = toolbar.findViewById(ViewIds.titleText);
        titleView.setText(StringRes.titleCreateChat);

        View fragmentView = findViewById(ViewIds.fragmentContainer);
        InsetsHelper.listenInsets(this, (top, bottom) -> {
            applyWindowInsets(fragmentView, top, bottom);
        });

        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(ViewIds.fragmentContainer);

        // The extra takes priority and adds a ContactsFragment even when the container already
        // holds a fragment. The chat list is added only when the container is empty.
        if (getIntent() != null && getIntent().hasExtra("extra_arg_invited_members")) {
            ArrayList<ContactInfo> invitedMembers = getIntent()
                    .getParcelableArrayListExtra("extra_arg_invited_members");
            Fragment chatList = ContactsFragment.newInstance(invitedMembers);
            // queryText is still empty at this point, so the picker opens with no search text.
            chatList.getArguments().putString("data", queryText);
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();

            transaction.add(ViewIds.fragmentContainer, chatList, ContactsFragment.TAG);
            // Each initial fragment is the only back-stack entry, so popping it empties the
            // container and onBackStackChanged finishes the activity.
            transaction.addToBackStack(ChatListBasePresenter.TAG);
            transaction.commitAllowingStateLoss();
            membersFragment = (ContactsFragment) chatList;
            ((ContactsFragment)chatList).setSearchListener(this::onPickerSelectionChanged);
        } else if (fragment == null) {
            ChatListBasePresenter chatList = new ChatListBasePresenter();
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();

            transaction.add(ViewIds.fragmentContainer, chatList);
            transaction.addToBackStack(ChatListBasePresenter.TAG);
            transaction.commitAllowingStateLoss();
            pickerListener = chatList;
            chatList.setSelectionListener(this);
        }

        // Registered after the commits are queued, so the change fires when they run and the menu
        // is rebuilt for the first fragment.
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);

        // setData is called before attachView.
        presenter = new ChatCreationPresenterImpl();
        presenter.setData(null);
        presenter.attachView(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Called again on each invalidateOptionsMenu, so the old items are cleared first to avoid
        // duplicates.
        menu.clear();
        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(ViewIds.fragmentContainer);
        if (fragment instanceof ChatListBasePresenter) {
            setupSearchMenu(menu);
        } else if (fragment instanceof ContactsFragment) {
            // The title depends on whether the user's organization is an enterprise.
            String title = getString(
                    MyProfileInteractorImpl.getInstance().getOrganization().isEnterprise()
                    ? StringRes.titleGroup
                    : StringRes.titlePrivateChat
            );
            titleView.setText(MXKtxKt.capitalizeWords(title));
            toolbar.setNavigationIcon(DrawableIds.navigationIcon);

            getMenuInflater().inflate(MenuRes.menuDone, menu);
            MenuItem doneItem = menu.findItem(ViewIds.doneItem);
            // The button and loading view live inside the Done item's action view and are looked
            // up again on every rebuild.
            doneButton = doneItem.getActionView().findViewById(ViewIds.doneButton);
            loadingView = doneItem.getActionView().findViewById(ViewIds.loadingView);
            doneButton.setText(StringRes.actionDone);

            doneButton.setOnClickListener(this::submitInvitedMembers);
            // Applies the current queryText to the newly created button.
            updateDoneButton();
        }
        return true;
    }

    @Override
    public void onCreateProjectClick(View view) {
        // Stacks a member picker over the chat list, seeded with the current search text. Back
        // returns to the list.
        Fragment chatList = ContactsFragment.newInstance(null);
        chatList.getArguments().putString("data", queryText);
        getSupportFragmentManager()
                .beginTransaction()
                .add(ViewIds.fragmentContainer, chatList, ContactsFragment.TAG)
                .addToBackStack(ChatListBasePresenter.TAG)
                .commitAllowingStateLoss();
        membersFragment = (ContactsFragment) chatList;
        ((ContactsFragment)chatList).setSearchListener(this::onSelectedMembersChanged);
    }

    @Override
    public void onCreateSocialClick(View view) {
        // Opens social channel creation as a separate activity and leaves this screen open.
        startActivity(CreateSocialChannelActivity
                .createClientIntent(this, null, false));
    }

    @Override
    public void onContactSelected(ContactInfo contact) {
        createPrivateChat(contact);
    }

    @Override
    protected void onDestroy() {
        // Releases the presenter and drops it, so the onDetachedFromWindow check skips it
        // afterwards.
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        // Dismisses any progress left showing from createPrivateChat.
        ProgressHelper.dismiss(this);
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        if (presenter != null) {
            // Only detaches the view here; the full release happens in onDestroy.
            presenter.detach();
        }
        super.onDetachedFromWindow();
    }

    public void onInviteClientClick(View view) {
        startActivity(SendInvitationActivity
                .openRelationChatIntent(this, MepClientInternal.isSessionTimeoutEnabled()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar Up button behaves like Back, popping the top fragment or closing the
            // activity.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Drops everything super just saved, including the fragment manager's state, so a
        // recreated activity gets no restored fragments and onCreate adds them again.
        outState.clear();
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // Code 120 shows the user-cap dialog and restores the input at once, because that dialog
        // does not call restoreInputState. Codes 408 and 3000 share the limit dialog, and every
        // other code gets the generic one. Both of those restore when OK is tapped.
        switch (errorCode) {
            case 120:
                UserCapUtil.showErrorDialog(this);
                restoreInputState(null, -1);
                break;

            case 408:
            case 3000:
                showErrorDialog(StringRes.errorLimitTitle, StringRes.errorLimitMessage, StringRes.actionOk);
                break;

            default:
                showErrorDialog(StringRes.errorTitle, StringRes.errorMessage, StringRes.actionOk);
                break;
        }
    }

    @Override
    public void reset() {
        // do nothing
    }
}
