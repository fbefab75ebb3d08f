/*
 * Screen that lists a binder's invites and join requests with per-row approve and deny buttons
 * plus approve-all and deny-all menu items. onCreate builds the presenter and initializes it from
 * the UserBinderVO parceled in the arguments; onViewCreated sets up the toolbar and InviteAdapter
 * and attaches itself last, which makes the presenter start loading. The presenter pushes data
 * back through setListItems, which keeps only status 10 items, replaceListItems, which keeps every
 * item, and refreshListItems, and it can close the screen. The approve and deny actions, single or
 * bulk, only forward Feed objects to the presenter; list changes come back through those
 * callbacks.
 */
package com.belrazo.binder.ui.chat;

import org.parceler.Parcels;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.model2.User;
import app.model2.BoardUser;
import app.model2.Feed;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.util2.TransactionMessages;

import com.belrazo.binder.ui.common.BaseListAdapter;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.ArrayList;
import java.util.List;

import core.AppContext;
import mvp.MvpFragment;

public class PendingInvitesFragment extends MvpFragment<PendingInvitesPresenter> implements PendingInvitesView {

    private ListView listView;
    private InviteAdapter inviteAdapter;
    private String binderName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The concrete presenter is created here on every onCreate; approve and deny calls only
        // work once initialize has run.
        presenter = new PendingInvitesPresenterImpl();
        UserBinderVO binderVO = null;
        Bundle args = getArguments();
        if (args != null) {
            binderVO = (UserBinderVO) Parcels.unwrap(args.getParcelable("UserBinderVO"));
        }
        // Without a UserBinderVO in the arguments, initialize is skipped, so the presenter has no
        // service and its load, approve and deny calls do nothing.
        if (binderVO != null) {
            presenter.initialize(binderVO);
        }
        // Falls back to "" so the row text never shows "null" where the binder name goes.
        binderName = BinderUtil.getChatTitle(presenter.getBinder());
        if (binderName == null) {
            binderName = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.PENDING_INVITES, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar mToolbar = view.findViewById(ViewIds2.TOOLBAR);
        FragmentActivity activity = getActivity();
        // The toolbar becomes the action bar, and the approve-all and deny-all menu is enabled,
        // only when the host is an AppCompatActivity; the navigation click below is set in every
        // case.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity dialogActivity = (AppCompatActivity) activity;
            dialogActivity.setSupportActionBar(mToolbar);
            ActionBar actionBar = dialogActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            this.setHasOptionsMenu(true);
        }

        mToolbar.setNavigationOnClickListener(v -> onBackClicked(v));

        // The layout must contain a ListView with the framework id android.R.id.list.
        listView = view.findViewById(android.R.id.list);

        inviteAdapter = new InviteAdapter(getContext());
        listView.setAdapter(inviteAdapter);
        // Attached after the adapter exists because the presenter's load callback calls
        // setListItems, which does nothing while inviteAdapter is null.
        presenter.attachView(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item ids 0 and 1 are the values onOptionsItemSelected switches on, so changing one means
        // changing both.
        menu.add(Menu.NONE, 0, Menu.NONE, StringRes.APPROVE_ALL);
        menu.add(Menu.NONE, 1, Menu.NONE, StringRes.DENY_ALL);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                approveAllPending();
                break;
            case 1:
                denyAllPending();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onBackClicked(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Rows keep an InviteViewHolder in the view tag; bindView fetches it and fills the row for the
     * Feed at that position.
     */
    private class InviteAdapter extends BaseListAdapter<Feed> {
        public InviteAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int pos, ViewGroup parent, int itemType) {
            InviteViewHolder holder = new InviteViewHolder();
            View view = LayoutInflater.from(context).inflate(LayoutRes.PENDING_INVITE_ITEM, null);
            holder.titleView = view.findViewById(ViewIds2.TITLE);
            holder.approveButton = view.findViewById(ViewIds2.APPROVE_BUTTON);
            holder.denyButton = view.findViewById(ViewIds2.DENY_BUTTON);
            view.setTag(holder);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            Feed item = (Feed) super.getItem(position);
            InviteViewHolder holder = (InviteViewHolder) view.getTag();
            holder.bind(item);
        }

        private class InviteViewHolder implements View.OnClickListener {
            TextView titleView;
            Button approveButton;
            Button denyButton;

            /**
             * Builds the row text from the feed's display title, its participant names joined with
             * ", " (["A","B"] becomes "A, B"), the binder name and the delegate's short name,
             * which becomes "" when there is no delegate. Feed type 1110 picks the *_INVITE
             * strings and 1100 the *_REQUEST strings; in both, status 10 shows both buttons, while
             * 20 and 30 hide them and add the delegate to the text.
             */
            void bind(Feed feed) {
                if (feed != null) {
                    String jobName = TransactionMessages.getDisplayTitle(feed);
                    String participants = String.join(", ", TransactionMessages.getParticipantNames(feed));
                    User delegateUser = feed.getDelegate();
                    String delegate = null;
                    if (delegateUser != null) {
                        delegate = delegateUser.getShortName();
                    }
                    if (TextUtils.isEmpty(delegate)) {
                        delegate = "";
                    }
                    // status 10 is pending, 20 approved, 30 denied
                    switch (feed.getFeedType()) {
                        case 1110:
                            switch (feed.getStatus()) {
                                case 10:
                                    titleView.setText(AppContext.getString(StringRes.PENDING_INVITE, jobName, participants, binderName));
                                    approveButton.setVisibility(View.VISIBLE);
                                    // The Feed travels in the button tag so the holder's single
                                    // onClick knows which item was pressed.
                                    approveButton.setTag(feed);
                                    approveButton.setOnClickListener(this);
                                    denyButton.setVisibility(View.VISIBLE);
                                    denyButton.setTag(feed);
                                    denyButton.setOnClickListener(this);
                                    break;
                                case 20:
                                    titleView.setText(AppContext.getString(StringRes.APPROVED_INVITE, jobName, participants, binderName, delegate));
                                    approveButton.setVisibility(View.GONE);
                                    denyButton.setVisibility(View.GONE);
                                    break;
                                case 30:
                                    titleView.setText(AppContext.getString(StringRes.DENIED_INVITE, jobName, participants, binderName, delegate));
                                    approveButton.setVisibility(View.GONE);
                                    denyButton.setVisibility(View.GONE);
                                    break;
                            }
                            break;
                        case 1100:
                            switch (feed.getStatus()) {
                                case 10:
                                    titleView.setText(AppContext.getString(StringRes.PENDING_REQUEST, jobName, participants, binderName));
                                    approveButton.setVisibility(View.VISIBLE);
                                    approveButton.setTag(feed);
                                    approveButton.setOnClickListener(this);
                                    denyButton.setVisibility(View.VISIBLE);
                                    denyButton.setTag(feed);
                                    denyButton.setOnClickListener(this);
                                    break;
                                case 20:
                                    titleView.setText(AppContext.getString(StringRes.APPROVED_REQUEST, jobName, participants, binderName, delegate));
                                    approveButton.setVisibility(View.GONE);
                                    denyButton.setVisibility(View.GONE);
                                    break;
                                case 30:
                                    titleView.setText(AppContext.getString(StringRes.DENIED_REQUEST, jobName, participants, binderName, delegate));
                                    approveButton.setVisibility(View.GONE);
                                    denyButton.setVisibility(View.GONE);
                                    break;
                            }
                            break;
                    }
                }
            }

            @Override
            public void onClick(View view) {
                // Both buttons share this listener, so the view id decides whether the feed is
                // approved or denied.
                int id = view.getId();
                if (id == ViewIds2.APPROVE_BUTTON) {
                    Feed feed = (Feed) view.getTag();
                    approveRequest(feed);
                } else if (id == ViewIds2.DENY_BUTTON) {
                    Feed feed = (Feed) view.getTag();
                    denyRequest(feed);

                }
            }
        }
    }

    /**
     * Collects only status 10 items from the adapter's current rows; an empty or missing adapter
     * passes an empty list, and the presenter sends one request per item.
     */
    private void approveAllPending() {
        List<Feed> list = new ArrayList<>();
        if (inviteAdapter != null) {
            int count = inviteAdapter.getCount();
            for (int i = 0; i < count; i++) {
                Feed feed = (Feed) inviteAdapter.getItem(i);
                if (feed != null && feed.getStatus() == 10) {
                    list.add(feed);
                }
            }
        }
        // presenter is declared with the generic type, so it is cast to reach the invite methods.
        if (presenter != null) {
            ((PendingInvitesPresenter) presenter).approveAllRequests(list);
        }
    }

    private void approveRequest(Feed feed) {
        if (presenter != null) {
            ((PendingInvitesPresenter) presenter).approveInviteRequest(feed);
        }
    }

    /**
     * Same status 10 selection as approveAllPending, sent to the presenter as a bulk deny.
     */
    private void denyAllPending() {
        List<Feed> list = new ArrayList<>();
        if (inviteAdapter != null) {
            int count = inviteAdapter.getCount();
            for (int i = 0; i < count; i++) {
                Feed feed = (Feed) inviteAdapter.getItem(i);
                if (feed != null && feed.getStatus() == 10) {
                    list.add(feed);
                }
            }
        }
        if (presenter != null) {
            ((PendingInvitesPresenter) presenter).denyAllRequests(list);
        }
    }

    private void denyRequest(Feed feed) {
        if (presenter != null) {
            ((PendingInvitesPresenter) presenter).denyInviteRequest(feed);
        }
    }

    @Override
    public void setListItems(List<Feed> list) {
        // Does nothing when the list is null or the view is not yet created; only status 10 items
        // are added after clearing.
        if (inviteAdapter != null && list != null) {
            inviteAdapter.clear(false);
            for (Feed feed : list) {
                if (feed.getStatus() == 10) {
                    inviteAdapter.add(feed);
                }
            }
        }
    }

    @Override
    public void replaceListItems(List<Feed> list) {
        // Replaces the rows without the status filter, so approved and denied items can appear
        // here, shown with text only and no buttons.
        if (inviteAdapter != null) {
            inviteAdapter.replaceAll(list);
        }
    }

    @Override
    public void refreshListItems(List<Feed> list) {
        // Ignores its argument and only redraws the rows from the adapter's current items.
        if (inviteAdapter != null) {
            inviteAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void close() {
        // Called by the presenter to leave the screen.
        FragmentNavigator.close(getActivity());
    }
}
