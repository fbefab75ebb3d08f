/*
 * Starts a new chat either with a contact picked from a searchable list or directly with a client
 * supplied by the caller. onCreate picks the mode from the intent. A client object, or a new
 * client's email or phone, opens channel selection at once; otherwise the contact list is shown,
 * and a picked contact pushes channel selection onto the back stack. For an existing client known
 * locally, the server is first asked for that user's conversations, and checkRelations turns the
 * answer into the show-conversation flag passed to the selection fragment. The options menu is
 * rebuilt on each back stack change, based on the fragment on top of the container, and the
 * fragments report action-button state and loading through the two listener interfaces.
 */
package com.belrazo.mepsdk.social;

import parcel.ParcelUtil;

import app.workspace.MepCoreManager;

import base.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import app.invite.ContactSelectionHost;
import app.invite.InviteContactsFragment;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import res.Ids;
import app.model2.User;
import app.model2.UserBinder;
import app.interactor.ResultCallback;
import app.util2.BinderUtil;
import com.belrazo.util.StringUtils;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionTextView;
import com.belrazo.util.Log;

import contact.ContactInfo;
import contacts.MemberHolder;

import views.ViewIds;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CreateSocialChannelActivity extends BaseActivity implements ContactSelectionHost.Listener, SocialChannelPicker.Listener {
    private final static String TAG = "CreateSocialChannelActivity";

    private ContactSelectionHost channelPicker;
    private Toolbar toolbar;
    private SocialChannelPicker picker;
    private MenuItem actionItem;
    private MenuItem searchItem;
    private Drawable navIcon;
    /**
     * True when the intent carried a client. It drives the title and the navigation icon.
     */
    private boolean hasClientUser;
    /**
     * currentFragment holds the contact list and stays null in client mode. selectChannelFragment
     * is the channel selection, which is looked up again by its tag so a fragment that already
     * exists is reused.
     */
    private Fragment currentFragment, selectChannelFragment;
    /**
     * Picks the action label in setupActionView and the navigation icon in setupSelectMenu.
     */
    private boolean isNewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityCreateSocialChannel);
        toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavClick);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // Client mode needs at least one of: a client object, a non-empty new-client email, or a
        // non-empty new-client phone. A name alone is not enough.
        hasClientUser = (intent != null && intent.getParcelableExtra("client_user") != null) ||
                (intent != null && !StringUtils.isEmpty(intent.getStringExtra("is_new_client_email"))) ||
                (intent != null && !StringUtils.isEmpty(intent.getStringExtra("is_new_client_phone_num")));
        isNewClient = intent != null && intent.getBooleanExtra("is_new_client", false);

        if (hasClientUser) {
            toolbar.setNavigationIcon(DrawableIds.navigationIcon);
            setTitle(StringRes.clientChatTitle);
            // If there is no client object, the client was given as separate fields, and these are
            // copied into the fragment's arguments.
            UserObjectVO clientVO = ParcelUtil.unwrap(intent.getParcelableExtra("client_user"));
            if (clientVO == null) {
                Bundle args = new Bundle();
                args.putString("is_new_client_name", intent.getStringExtra("is_new_client_name"));
                args.putString("is_new_client_first_name", intent.getStringExtra("is_new_client_first_name"));
                args.putString("is_new_client_last_name", intent.getStringExtra("is_new_client_last_name"));
                args.putString("is_new_client_email", intent.getStringExtra("is_new_client_email"));
                args.putString("is_new_client_phone_num", intent.getStringExtra("is_new_client_phone_num"));
                args.putString("is_new_client_format_phone_num", intent.getStringExtra("is_new_client_format_phone_num"));
                args.putBoolean("open_profile", intent.getBooleanExtra("open_profile", false));
                showSelectChannelFragment(args);
            } else {
                // An existing client goes through the relation check before the selection appears.
                showContactChat(clientVO.toUserObject(), true);
            }
        } else {
            setTitle(StringRes.newChatTitle);
            showSocialFragment();
        }

        // Rebuilding the menu on every back stack change lets onCreateOptionsMenu switch between
        // the search and selection menus as fragments are pushed or popped.
        getSupportFragmentManager().addOnBackStackChangedListener(this::invalidateOptionsMenu);
    }

    /**
     * 建立私聊
     *
     * @param user           the select user
     * @param checkRelations if true and the user is found locally, query the user's relation conversations
     *                       on the server before showing the channel selection.
     */
    private void showContactChat(User user, boolean checkRelations) {
        // If the tagged fragment already exists, the server query is skipped and showSelectChannel
        // reuses that fragment.
        selectChannelFragment = getSupportFragmentManager().findFragmentByTag("SelectChannelFragment");
        // The flag lives in a reference because the runnable is built before the server answers.
        // The runnable reads it only when it runs, after checkRelations may have overwritten it.
        AtomicReference<Boolean> showConversation = new AtomicReference<>();
        showConversation.set(checkRelations);

        Runnable showSelectChannelRunnable = () -> showSelectChannel(user, showConversation);

        User localUser = MepCoreManager.getInstance().getUserStore().findUser(user.getId());
        // The query runs only on a first showing, with checkRelations set and the user found in
        // the local store. In every other case the selection appears at once with the flag as
        // passed.
        if (selectChannelFragment == null && checkRelations && localUser != null) {
            // query the user's relation conversations from server.
            MepCoreManager.getInstance().getBinderService().queryConversations(localUser.getId(), 7,
                    new ResultCallback<List<UserBinder>>() {
                        @Override
                        public void onCompleted(List<UserBinder> data) {
                            checkRelations(data, showConversation, showSelectChannelRunnable);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // On failure the selection still appears, keeping the flag as passed,
                            // which is true on this path.
                            Log.e(TAG, "queryMyRelationConversations: errorCode = {}, message = {}", errorCode, message);
                            showSelectChannelRunnable.run();
                        }
                    });
        } else {
            showSelectChannelRunnable.run();
        }
    }

    /**
     * Used for a new client given as fields. The fragment is added without a back stack entry, and
     * a fragment already present under the tag is reused instead of being added twice.
     */
    private void showSelectChannelFragment(Bundle args) {
        selectChannelFragment = getSupportFragmentManager().findFragmentByTag("SelectChannelFragment");
        if (selectChannelFragment == null) {
            selectChannelFragment = SelectChannelFragment.newInstanceWithBundle(args, true);
            getSupportFragmentManager().beginTransaction().add(Ids.container, selectChannelFragment, "SelectChannelFragment").commitAllowingStateLoss();
        }
        // The fragment must implement SocialChannelPicker. This activity registers as its listener
        // for action and loading updates.
        picker = (SocialChannelPicker) selectChannelFragment;
        picker.setListener(this);
    }

    /**
     * Contact-list mode: the list is added once under its tag and this activity becomes its
     * ContactSelectionHost listener.
     */
    private void showSocialFragment() {
        currentFragment = getSupportFragmentManager().findFragmentByTag(InviteContactsFragment.TAG);
        if (currentFragment == null) {
            Bundle args = new Bundle();
            args.putString("arg_open_from", "open_from_social");
            currentFragment = InviteContactsFragment.newInstanceWithBundle(args, 0, 2);
            getSupportFragmentManager().beginTransaction().add(Ids.container, currentFragment, InviteContactsFragment.TAG).commitAllowingStateLoss();
        }
        channelPicker = (ContactSelectionHost) currentFragment;
        channelPicker.setListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toolbar's first navigation icon is captured once so setupSelectMenu can restore it
        // later.
        if (navIcon == null) {
            navIcon = toolbar.getNavigationIcon();
        }
        // findFragmentById returns the fragment most recently added to the container. So the
        // selection menu wins after a contact is picked, and the search menu returns after popping
        // back. Any other fragment gets no extra items.
        Fragment current = getSupportFragmentManager().findFragmentById(Ids.container);
        if (current instanceof InviteContactsFragment) {
            setupSearchMenu(menu);
        } else if (current instanceof SelectChannelFragment) {
            setupSelectMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every text change is forwarded to the contact list; submitting does nothing further.
     */
    private void setupSearchMenu(Menu menu) {
        toolbar.setNavigationIcon(DrawableIds.navigationIcon);
        setTitle(StringRes.newChatTitle);
        getMenuInflater().inflate(MenuRes.searchContacts, menu);
        searchItem = menu.findItem(Ids.menuSearch);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        View close = searchView.findViewById(ViewIds.closeButton);
        if (close != null) {
            close.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.contactSearchHint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (currentFragment != null) {
                    ((InviteContactsFragment) currentFragment).onSearchKeywordChanged(newText);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });
        searchItem.setChecked(true);
        // Expanding or collapsing the search action toggles the contact list's own search view.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                if (currentFragment != null) {
                    ((InviteContactsFragment) currentFragment).showSearchView(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                if (currentFragment != null) {
                    ((InviteContactsFragment) currentFragment).showSearchView(true);
                }
                return true;
            }
        });
        // Re-shows the contact list, which setupSelectMenu hid while selection was on top.
        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction().show(currentFragment).commitAllowingStateLoss();
        }
    }

    private void setupSelectMenu(Menu menu) {
        // In client mode a new client keeps the captured icon and an existing client gets the
        // standard navigation icon. In contact mode the title names channel selection.
        if (hasClientUser) {
            toolbar.setTitle(StringRes.clientChatTitle);
            if (isNewClient) {
                toolbar.setNavigationIcon(navIcon);
            } else {
                toolbar.setNavigationIcon(DrawableIds.navigationIcon);
            }
        } else {
            toolbar.setTitle(StringRes.selectChannelTitle);
            toolbar.setNavigationIcon(navIcon);
        }
        getMenuInflater().inflate(MenuRes.selectChannel, menu);
        actionItem = menu.findItem(Ids.menuAction);
        // A fresh action text view is installed, and it stays disabled until onSelectionChanged
        // reports a valid selection.
        setupActionView();
        setActionEnabled(false);
        // In contact mode the contact list is hidden and the selection fragment is shown.
        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(currentFragment).show(selectChannelFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up calls the base back handling directly. Unlike the toolbar's onNavClick, it does not
        // pass through this class's onBackPressed and its finish().
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        if (itemId == Ids.menuAction) {
            // Tapping the action swaps in a progress view and asks the picker to refresh.
            showActionProgress();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onNavClick(View v) {
        onBackPressed();
    }

    /**
     * The action item uses a custom view that takes its own clicks, so clicks are routed back
     * through onOptionsItemSelected to get the same handling as a menu tap.
     */
    private void onActionClick(View v) {
        onOptionsItemSelected(actionItem);
    }

    /**
     * While loading, the action view is replaced by a progress layout. When loading ends, a new
     * text view is installed and enabled.
     */
    @Override
    public void showLoading(boolean show) {
        if (show) {
            if (actionItem != null) {
                actionItem.setActionView(LayoutRes.actionProgress);
            }
        } else {
            if (actionItem != null) {
                setupActionView();
                setActionEnabled(true);
            }
        }
    }

    /**
     * Reads the flag only now, so a server answer received earlier is honored. The fragment is
     * added with a back stack entry so Back returns to the contact list; an existing fragment is
     * kept as is.
     */
    private void showSelectChannel(User user, AtomicReference<Boolean> showConversation) {
        if (selectChannelFragment == null) {
            selectChannelFragment = SelectChannelFragment.newInstanceForUser(user, showConversation.get());
            getSupportFragmentManager().beginTransaction().add(Ids.container, selectChannelFragment, "SelectChannelFragment").addToBackStack(null).commitAllowingStateLoss();
        }
        picker = (SocialChannelPicker) selectChannelFragment;
        picker.setListener(this);
    }

    /**
     * Each step is skipped when its target is null, for example before the menu or the picker
     * exists.
     */
    private void showActionProgress() {
        if (actionItem != null) {
            actionItem.setActionView(LayoutRes.actionProgress);
        }
        if (picker != null) {
            picker.refresh();
        }
    }

    /**
     * Enables the action view rather than the menu item, so nothing changes until a view is
     * installed.
     */
    @Override
    public void setActionEnabled(boolean enabled) {
        if (actionItem != null && actionItem.getActionView() != null) {
            actionItem.getActionView().setEnabled(enabled);
        }
    }

    @Override
    public void onSelectionChanged(SelectionListener.Selection selection) {
        // A null selection counts as invalid and disables the action.
        setActionEnabled(selection != null && selection.isValid());
    }

    @Override
    public void onContactSelected(ContactInfo contact) {
        // Collapsing search first returns the contact list to its normal view before moving on.
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }

        if (contact == null) {
            Log.w(TAG, "onContactItemClick: invalid contact!");
            return;
        }

        // Only contacts backed by a User object can start a chat; other kinds are ignored.
        Object user = contact.getObject();
        if (!(user instanceof User)) {
            return;
        }

        // A contact picked here skips the server relation check because false is passed.
        showContactChat((User) user, false);
    }

    @Override
    public void onSearchVisibilityChanged(boolean searching) {
    }

    @Override
    public boolean allowsBackNavigation() {
        return true;
    }

    @Override
    public boolean onMemberAction(MemberHolder holder) {
        return true;
    }

    private void setupActionView() {
        ActionTextView actionView = new ActionTextView(this);
        actionView.setText(getString(isNewClient ? StringRes.newClientAction : StringRes.existingClientAction));
        actionView.setOnClickListener(this::onActionClick);
        actionItem.setActionView(actionView);
    }

    /**
     * After the base handling, this also finishes the activity when there is no contact list,
     * which is the case in client mode.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (currentFragment == null) {
            finish();
        }
    }

    /**
     * A null or empty answer sets the flag to true. Otherwise the last relation chat and the last
     * plain conversation in the list are kept. The flag is true when there is no relation chat, or
     * when the relation chat is unavailable and a conversation exists. For example, [conversation,
     * unavailable relation] gives true, [available relation] gives false, and [unavailable
     * relation] alone gives false.
     */
    private static void checkRelations(List<UserBinder> data, AtomicReference<Boolean> showConversation, Runnable showSelectChannelRunnable) {
        if (data == null || data.isEmpty()) {
            showConversation.set(true);
            showSelectChannelRunnable.run();
            return;
        }
        UserBinder relationBinder = null;
        UserBinder conversation = null;
        Iterator<UserBinder> iterator = data.iterator();
        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            if (binder.isRelationChat()) {
                relationBinder = binder;
            } else if (binder.isConversation()) {
                conversation = binder;
            }
        }
        boolean isEmpty = relationBinder == null || (BinderUtil.isRelationUnavailable(relationBinder) && conversation != null);
        showConversation.set(isEmpty);
        showSelectChannelRunnable.run();
    }

    /**
     * Marks the client as new and passes its details as separate extras, with no client object.
     * onCreate enters client mode only if the email or phone is non-empty; with both empty, the
     * contact list is shown instead.
     */
    public static Intent createNewClientIntent(Context context,
                                               String isNewClientName,
                                               String isNewClientFirstName,
                                               String isNewClientLastName,
                                               String isNewClientEmail,
                                               String isNewClientPhoneNum,
                                               String isNewClientFormatPhoneNum,
                                               boolean openProfile) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("is_new_client", true);
        intent.putExtra("is_new_client_name", isNewClientName);
        intent.putExtra("is_new_client_first_name", isNewClientFirstName);
        intent.putExtra("is_new_client_last_name", isNewClientLastName);
        intent.putExtra("is_new_client_email", isNewClientEmail);
        intent.putExtra("is_new_client_phone_num", isNewClientPhoneNum);
        intent.putExtra("is_new_client_format_phone_num", isNewClientFormatPhoneNum);
        intent.putExtra("open_profile", openProfile);
        return intent;
    }

    /**
     * A null client leaves the intent without extras, so onCreate shows the contact list. As
     * elsewhere, an Application context needs FLAG_ACTIVITY_NEW_TASK to start the activity.
     */
    public static Intent createClientIntent(Context context, User clientUser, boolean isNewClient) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (clientUser != null) {
            intent.putExtra("is_new_client", isNewClient);
            UserObjectVO clientVO = new UserObjectVO();
            clientVO.copyFrom(clientUser);
            intent.putExtra("client_user", ParcelUtil.wrap(clientVO));
        }
        return intent;
    }
}
