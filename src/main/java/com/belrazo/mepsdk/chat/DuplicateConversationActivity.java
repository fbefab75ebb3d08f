/*
 * Lets the user copy an existing conversation under a new name with a chosen set of members.
 * onCreate reads a UserBinderVO from the "user_binder" extra and hosts a MemberListFragment that
 * reports search changes back through onSearchActiveChanged. It also wires a
 * DuplicateConversationPresenter whose callbacks, onBinderLoaded and onError, end the flow. The
 * trimmed search text becomes binderName, which enables the toolbar's Duplicate action. Pressing
 * that action swaps in a progress view, locks the member list and asks the presenter to look up
 * the conversation. Success finishes the activity and opens the new binder, while failure shows a
 * dialog whose confirmation restores the action and the list.
 */
package com.belrazo.mepsdk.chat;

import parcel.ParcelUtil;

import base.BaseActivity;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import sdk.ViewIds;

import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionTextView;
import com.belrazo.mepsdk.domain.OpenChat;

import app.call.util.MembersCountViewModel;

import app.workflow.DuplicateConversationPresenter;
import app.workflow.MemberListListener;
import app.workflow.MemberListFragment;

import contacts2.ContactPickerHost;

import app.model2.UserBinder;

import app.util2.ViewModelFactory;
import app.util2.UserCapUtil;

import dialog.AlertDialogBuilder;

import core.AppContext;

public class DuplicateConversationActivity extends BaseActivity implements ContactPickerHost.SearchListener, MemberListListener {
    private Toolbar toolbar;
    private TextView titleView;
    private MenuItem sendMenuItem;
    private ActionTextView sendActionView;
    /**
     * Captured from the toolbar only while still null, before onCreateOptionsMenu replaces the
     * toolbar's icon.
     */
    private Drawable navigationIcon;

    private ContactPickerHost chatFragment;
    private UserBinder userBinder;
    /**
     * Starts as "" so the trim and isEmpty checks never see null before the first search callback;
     * afterwards it holds the trimmed search text.
     */
    private String binderName = "";
    private DuplicateConversationPresenter binderDuplicator;
    /**
     * Supplies the member count that startDuplicate compares against the board capacity.
     */
    private MembersCountViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activityDuplicateConversation);

        toolbar = findViewById(ViewIds.toolbar);
        titleView = toolbar.findViewById(ViewIds.toolbarTitle);
        titleView.setText(AppContext.getString(StringRes.duplicateConversationTitle));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (navigationIcon == null) {
            navigationIcon = toolbar.getNavigationIcon();
        }

        if (getIntent().getExtras() != null) {
            // The extra is wrapped, so it is unwrapped to an Object and type-checked; any other
            // type, or a missing key, leaves userBinder null, and that null is passed on to
            // lookupConversation.
            Object object = ParcelUtil.unwrap(getIntent().getExtras().getParcelable("user_binder"));
            if (object instanceof UserBinderVO) {
                userBinder = ((UserBinderVO)object).toUserBinder();
            }
        }

        // Adds the fragment only on a fresh start, so a recreated activity keeps the restored one.
        // chatFragment is assigned here or from the restored fragment, and while it is null
        // startDuplicate does nothing.
        if (getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer) == null) {
            MemberListFragment memberListFragment = new MemberListFragment();

            // Set the passed parameters to fragments.
            Bundle args = getIntent().getExtras();
            memberListFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(ViewIds.fragmentContainer, memberListFragment);
            transaction.commit();
            chatFragment = memberListFragment;
            memberListFragment.setSearchListener(this);
        } else {
            MemberListFragment memberListFragment = (MemberListFragment) getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
            chatFragment = memberListFragment;
            memberListFragment.setSearchListener(this);
        }
        // The presenter reports back to this activity through onBinderLoaded and onError once
        // attachView has run.
        binderDuplicator = new DuplicateConversationPresenter();
        binderDuplicator.initService(null);
        binderDuplicator.attachView(this);

        // The factory is keyed by the current session's user id, and the ViewModel is scoped to
        // this activity, so it survives configuration changes.
        viewModel = (new ViewModelProvider(this, ViewModelFactory.create(AppContext.getSession().getUserId())))
                .get(MembersCountViewModel.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        toolbar.setNavigationIcon(DrawableIds.icNavigationBack);
        getMenuInflater().inflate(MenuRes.duplicateConversation, menu);

        sendMenuItem = menu.findItem(ViewIds.menuItemDuplicate);
        // A custom action view replaces the item's default rendering, and its click runs the same
        // startDuplicate path as onOptionsItemSelected.
        sendActionView = new ActionTextView(this);
        sendActionView.setText(getString(StringRes.duplicateAction));
        sendActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDuplicate(sendMenuItem);
            }
        });
        sendMenuItem.setActionView(sendActionView);
        // Sets the initial enabled state, because search callbacks that arrived before the menu
        // existed skipped updateSendEnabled's null check.
        updateSendEnabled();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both branches still fall through to the superclass handler.
        if (id == android.R.id.home) {
            finish();
        } else if (id == ViewIds.menuItemDuplicate) {
            startDuplicate(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void startDuplicate(MenuItem item) {
        // Needs a hosted fragment and a non-empty name; otherwise the tap does nothing and the
        // action view is left as it was.
        if (chatFragment != null && !TextUtils.isEmpty(binderName)) {
            // Progress replaces the button and the list is locked until onError or
            // onDialogConfirmed re-enables it.
            sendMenuItem.setActionView(LayoutRes.actionViewProgress);
            chatFragment.setItemsEnabled(false);

            long boardCapacity = UserCapUtil.getBoardUsersMax();
            int memberCount = viewModel.getMemberCount();
            // A capacity of 0 skips the check; with capacity 50, 51 members shows the limit dialog
            // and 50 members does not.
            if (boardCapacity != 0 && memberCount > boardCapacity) {
                UserCapUtil.showBoardUsersLimit(this, memberCount,
                        boardCapacity, 0);
                super.onOptionsItemSelected(item);
            }

            if (binderDuplicator != null) {
                // The selected contacts come from the fragment at the moment of the tap.
                binderDuplicator.lookupConversation(userBinder, binderName.trim(), chatFragment.getContacts());
            }
        }
    }

    private void updateSendEnabled() {
        if (sendActionView != null) {
            // A name of only spaces, such as "  ", trims to empty and disables the action.
            sendActionView.setEnabled(!TextUtils.isEmpty(binderName.trim()));
        }
    }

    private void showAlertDialog(int titleRes, int messageRes, int buttonRes) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(buttonRes, (dialog, which) -> onDialogConfirmed(dialog, which));
        builder.show();
    }

    /**
     * Undoes the progress state set in startDuplicate by putting the Duplicate view back and
     * unlocking the list.
     */
    private void onDialogConfirmed(DialogInterface dialog, int which) {
        sendMenuItem.setActionView(sendActionView);
        chatFragment.setItemsEnabled(true);
    }

    @Override
    public void onSearchActiveChanged(boolean isSearching) {
        // Reads the fragment's text rather than the isSearching flag; trimming means
        // whitespace-only input leaves binderName empty.
        binderName = chatFragment.getSearchText().trim();
        updateSendEnabled();
    }

    @Override
    public void onBinderLoaded(UserBinder binder) {
        // The toast is shown and this screen is finished before OpenChat opens the duplicated
        // binder.
        FragmentNavigator.showToast(this, getString(StringRes.duplicateSuccess));
        finish();

        OpenChat openChat = new OpenChat(this, null);
        //After dup group success, directly open the duplicated group
        openChat.openBinder(binder);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // Code 120 shows UserCapUtil's error dialog, clears the action view to null rather than
        // restoring sendActionView, and unlocks the list at once. Codes 408 and 3000 use the
        // timeout strings, and every other code uses the generic failure strings. Those two dialog
        // paths leave the progress state in place until onDialogConfirmed runs.
        switch (errorCode) {
            case 120:
                UserCapUtil.showErrorDialog(this);
                sendMenuItem.setActionView(null);
                chatFragment.setItemsEnabled(true);
                break;
            case 408:
            case 3000:
                showAlertDialog(StringRes.timeoutErrorTitle, StringRes.timeoutErrorMessage, StringRes.dialogPositive);
                break;
            default:
                showAlertDialog(StringRes.duplicateFailedTitle, StringRes.duplicateFailedMessage, StringRes.dialogPositive);
        }
    }
}
