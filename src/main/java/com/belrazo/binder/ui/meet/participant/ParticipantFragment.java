/*
 * Shows a meeting's participants, including waiting-room users, in a RecyclerView and offers
 * per-person actions from a long-press context menu. Rows come from two sources: a
 * ParticipantPresenter that calls back through the ParticipantView methods (join, leave, update,
 * full list), and a WaitingRoomViewModel whose LiveData streams add, refresh or remove adapter
 * rows and drive a progress indicator for approve and block requests. Context menu entries are
 * chosen from the pressed roster's online, invite and audio state plus whether telephony or VoIP
 * is active, and each selection is routed to a presenter call or an event-bus post. onCreate
 * builds the presenter and view model, onViewCreated wires the adapter, observers and meeting
 * subscription, and onDestroy tears them down.
 */
package com.belrazo.binder.ui.meet.participant;

import app.res.AppRegistry;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.WaitingStatus;
import app.color.ThemeColors;
import app.interactor.ResultCallback;
import app.interactor.LiveSessionInteractor;
import app.model2.SessionRoster;
import app.res.ColorRes;
import res.FeatureRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.AdapterUtil;
import app.util2.ViewModelFactory;

import com.belrazo.binder.ui.meet.EventBusUtils;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.WaitingRoomViewModel;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.widget.ActionTextView;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dialog.AlertDialogBuilder;
import core.AppContext;
import feature.FeatureToggles;
import base.BaseFragment;
import resource.Resource;
import app.res.FeatureFlags;
import meetconfig.MeetAnalytics;

/**
 * Implements ParticipantView so the presenter can push roster changes here, and
 * ChildLongClickListener so a long press on an adapter row opens the context menu.
 */
public class ParticipantFragment extends BaseFragment implements ParticipantView, SectionedAdapter.ChildLongClickListener {
    private static final String TAG = "z";
    /**
     * Assigned in onViewCreated; onChildLongClick checks it for null because a long press can
     * arrive before the view exists.
     */
    private RecyclerView recyclerView;
    /**
     * Set to null in onDestroy, so presenter callbacks that arrive afterwards must check it before
     * use.
     */
    private ParticipantListAdapter adapter;
    /**
     * Created in onCreate and nulled in onDestroy; most action helpers guard against null for late
     * menu clicks.
     */
    private ParticipantPresenter presenter;
    /**
     * The invite item from the options menu; stays null until onCreateOptionsMenu runs, which is
     * why setHandRaised checks it.
     */
    private MenuItem actionMenuItem;

    /**
     * Scoped to this fragment through ViewModelProvider(this, ...), so it survives configuration
     * changes but not removal of the fragment.
     */
    private WaitingRoomViewModel viewModel;

    /** The meeting screen that shows this list (MeetContentFragment). */
    private com.belrazo.binder.ui.meet.AbsMeetFragment meetFragment;

    /**
     * Stores the meeting screen that hosts this list.
     */
    public void setMeetFragment(com.belrazo.binder.ui.meet.AbsMeetFragment meetFragment) {
        this.meetFragment = meetFragment;
    }


    /**
     * The anchor view is not used; the invite flow is started from the host context with the teams
     * the presenter currently knows, so it needs the presenter created in onCreate.
     */
    private void openInviteDialog(View anchor) {
        AbstractParticipantFragment.startInvite(requireContext(), presenter.getTeams());
    }

    /**
     * Click listener called when the navigation icon is clicked.
     *
     * @param view navigation icon view clicked.
     */
    private void onNavigationClicked(View view) {
        FragmentNavigator.navigateBack(getHostActivity());
    }

    /**
     * Positive action of the remove dialog; the block runs through the view model, and its
     * progress is reported back on the block-result LiveData observed in observeViewModel.
     */
    private void removeParticipant(SessionRoster user, DialogInterface dialog, int which) {
        viewModel.blockWaitingRoomUser(user);
    }

    /**
     * The context menu info carries the adapter position of the long-pressed row, which is
     * resolved back to its roster before the re-invite is sent.
     */
    private void inviteAgain(ContextMenuRecyclerView.MenuInfo info) {
        MeetManager.logAction("User Action", "onInviteAgain of ParticipantFragment");
        SessionRoster user = adapter.getParticipantAt(info.position);
        MeetAnalytics.trackInviteAgain();
        if (presenter != null) {
            presenter.reInvite(user);
        }
    }

    /**
     * Reached only from menu item 3, which addContextMenuItems adds only for the user's own roster
     * while it is in the VoIP channel.
     */
    private void leaveVoip() {
        MeetManager.logAction("User Action", "onLeaveVoip of ParticipantFragment");
        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    /**
     * Menu item 7; a missing roster at that position makes this a no-op.
     */
    private void makeHost(ContextMenuRecyclerView.MenuInfo info) {
        MeetManager.logAction("User Action", "onMakeHost of ParticipantFragment");
        SessionRoster roster = adapter.getParticipantAt(info.position);
        if (roster != null) {
            presenter.assignHost(roster);
        }
    }

    private void makePresenter(ContextMenuRecyclerView.MenuInfo info) {
        MeetManager.logAction("User Action", "onMakePresenter of ParticipantFragment");
        SessionRoster roster = adapter.getParticipantAt(info.position);
        if (presenter != null) {
            presenter.makePresenter(roster);
        }
    }

    /**
     * The same menu item mutes either the local user (muteMyself) or another roster
     * (muteParticipant), depending on whose row was pressed.
     */
    private void muteParticipant(ContextMenuRecyclerView.MenuInfo info) {
        MeetManager.logAction("User Action", "onMute of ParticipantFragment");
        SessionRoster roster = adapter.getParticipantAt(info.position);
        if (presenter != null) {
            if (roster.isMyRoster()) {
                presenter.muteMyself();
            } else {
                presenter.muteParticipant(roster);
            }
        }
    }

    private void muteAll() {
        MeetManager.logAction("User Action", "onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAll();
        }
    }

    private void rejectParticipant(ContextMenuRecyclerView.MenuInfo info) {
        SessionRoster roster = adapter.getParticipantAt(info.position);
        if (presenter != null) {
            presenter.removeParticipant(roster);
        }
    }

    /**
     * For the own roster this unmutes locally; for anyone else it calls removeFromCallStage only
     * when the local user is host with host-unmute enabled, or presenter with presenter-unmute
     * enabled, and otherwise does nothing.
     */
    private void unmuteParticipant(ContextMenuRecyclerView.MenuInfo info) {
        MeetManager.logAction("User Action", "onUnmute of ParticipantFragment");
        SessionRoster roster = adapter.getParticipantAt(info.position);
        SessionRoster me = MeetManager.getInstance().getMyself();
        if (presenter != null) {
            if (roster.isMyRoster()) {
                presenter.unmuteMyself();
            } else {
                if ((me.isHost() && FeatureFlags.isHostUnmuteEnabled()) || (me.isPresenter() && FeatureFlags.isPresenterUnmuteEnabled()))
                    presenter.removeFromCallStage(roster);
            }
        }
    }


    /**
     * The message is filled with the roster's sort key, and the Remove label is tinted with the
     * theme accent color; only the positive button acts, via removeParticipant.
     */
    private void showRemoveConfirm(final Context context, SessionRoster roster) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setMessage(context.getString(StringRes.REMOVE_PARTICIPANT_MESSAGE, roster.getSortKey()));
        builder.setPositiveButton(AndroidUtils.colorize(getString(StringRes.REMOVE),
                ThemeColors.getThemeColor(context, ColorRes.ACCENT, 0)), (dialog, which) -> {
            removeParticipant(roster, dialog, which);
        });
        builder.setNegativeButton(StringRes.CANCEL, null);
        builder.show();
    }

    /**
     * All observers are tied to the view lifecycle, so they are dropped when the view is destroyed
     * and registered again on the next onViewCreated. This must run after the adapter exists,
     * because the handlers use it without a null check.
     */
    private void observeViewModel() {
        viewModel.getAllUsersLiveData().observe(getViewLifecycleOwner(), this::updateParticipants);
        viewModel.getCreatedUsersLiveData().observe(getViewLifecycleOwner(), this::updateInvitees);
        viewModel.getUpdatedUsersLiveData().observe(getViewLifecycleOwner(), this::refreshList);
        viewModel.getDeletedUsersLiveData().observe(getViewLifecycleOwner(), this::updateListItems);
        viewModel.getApproveResultLiveData().observe(getViewLifecycleOwner(), this::onRequestStateChanged);
        viewModel.getBlockResultLiveData().observe(getViewLifecycleOwner(), this::onOtherRequestStateChanged);
    }

    /**
     * Both the all-users and the created-users streams append rows the same way.
     */
    private void updateParticipants(List<SessionRoster> users) {
        adapter.addParticipants(users);
    }

    private void updateInvitees(List<SessionRoster> users) {
        adapter.addParticipants(users);
    }

    /**
     * The payload is ignored; any update to waiting-room users redraws the whole list.
     */
    private void refreshList(List<SessionRoster> users) {
        adapter.refresh();
    }

    private void updateListItems(List<SessionRoster> users) {
        adapter.removeParticipants(users);
    }

    /**
     * COMPLETED and FAILED both just hide the progress indicator; the failure is not reported to
     * the user here, and any other status is ignored.
     */
    private void onRequestStateChanged(Resource<List<SessionRoster>> listResource) {
        Resource.ResourceStatus status = listResource.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            dismissProgress();
        } else if (status == Resource.ResourceStatus.FAILED) {
            dismissProgress();
        }
    }

    /**
     * Same progress handling as onRequestStateChanged, but for the single-roster result of a block
     * request.
     */
    private void onOtherRequestStateChanged(Resource<SessionRoster> rosterResource) {
        Resource.ResourceStatus status = rosterResource.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            dismissProgress();
        } else if (status == Resource.ResourceStatus.FAILED) {
            dismissProgress();
        }
    }


    /**
     * Passing the row's anchor view lets ContextMenuRecyclerView build the MenuInfo with that
     * row's position, which onCreateContextMenu and the action helpers read back.
     */
    @Override
    public void onChildLongClick(SectionedAdapter adapter, ParticipantViewHolder holder, int groupPosition, int childPosition, View anchor) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.showContextMenuForChild(anchor);
    }

    /**
     * Each Participant is cast to SessionRoster, so the presenter must only hand over
     * SessionRoster instances or this throws ClassCastException.
     */
    @Override
    public void updateParticipantList(List<Participant> participants) {
        final List<SessionRoster> list = new ArrayList<>();
        for (Participant user : participants) {
            list.add((SessionRoster) user);
        }
        if (adapter != null) {
            adapter.updateSelection(list);
        }

    }

    @Override
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyChanged();
        }
    }

    @Override
    public void onInviteSent() {
        FragmentNavigator.showToast(getContext(), StringRes.INVITE_SENT);
    }

    @Override
    public void updateAudioList(List<AudioSession.AudioStatus> users) {
    }

    /**
     * Shows or hides the invite action item, which can undo the visibility onCreateOptionsMenu
     * chose.
     */
    @Override
    public void setHandRaised(boolean handRaised) {
        if (actionMenuItem != null)
            actionMenuItem.setVisible(handRaised);
    }

    @Override
    public void showToast(int id) {
        Toast.makeText(getContext(), id, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessage(int messageId) {
        MXAlertDialog.showAlertDialog(getContext(), getString(messageId), null);
    }

    /**
     * Items outside group Menu.FIRST + 12, the group used when this fragment builds its menu, are
     * left to the superclass. Item ids match the ones added in addContextMenuItems: for example id
     * 6 is re-invite and id 8 is remove. Any id not listed, such as 4, also falls through to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != Menu.FIRST + 12) {
            return super.onContextItemSelected(item);
        }

        final ContextMenuRecyclerView.MenuInfo info =
                (ContextMenuRecyclerView.MenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case 0: {
                muteParticipant(info);
                return true;
            }
            case 1: {
                makePresenter(info);
                return true;
            }
            case 2: {
                muteAll();
                return true;
            }
            case 3: {
                leaveVoip();
                return true;
            }
            case 5: {
                unmuteParticipant(info);
                return true;
            }
            case 6: {
                inviteAgain(info);
                return true;
            }
            case 7: {
                makeHost(info);
                return true;
            }
            case 8: {
                rejectParticipant(info);
                return true;
            }
            // The VoIP and dial-in choices are not handled by the presenter; they are posted as
            // event-bus events for another component to act on.
            case 9:
                MeetManager.logAction("User Action", "onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                EventBusUtils.post(new EventBusUtils.SimpleEvent(4097));
                return true;
            case 10:
                MeetManager.logAction("User Action", "onParticipantFragment: MENU_ID_DIAL_IN");
                EventBusUtils.post(new EventBusUtils.SimpleEvent(4098));
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The presenter is started here, before a view exists; it is attached to this fragment only
     * later, in onViewCreated. setMeetVisible(true) is paired with setMeetVisible(false) in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ParticipantPresenterImpl();
        presenter.start(null);
        MeetManager.getInstance().setMeetVisible(true);
        viewModel = new ViewModelProvider(this, ViewModelFactory.getInstance()).get(WaitingRoomViewModel.class);
    }

    /**
     * No menu is shown for an empty position, for the adapter's placeholder row, or for
     * waiting-room users whose status is still pending.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        ContextMenuRecyclerView.MenuInfo info = (ContextMenuRecyclerView.MenuInfo) menuInfo;
        int position = info.position;
        SessionRoster roster = adapter.getParticipantAt(position);
        if (roster == null || roster == ParticipantAdapter.placeholderItem) {
            return;
        } else if (roster.getWaitingUserStatus() == WaitingStatus.pending) {
            return;
        }
        addContextMenuItems(menu, roster, Menu.FIRST + 12);
    }

    /**
     * The invite item gets a custom text view as its action view, so tapping it calls
     * openInviteDialog. It is hidden if invites are disabled, if the group settings do not support
     * meetings, if the meeting has started and invites during a meeting are disabled, or if the
     * presenter reports it has joined. Example: meeting started with invite-during-meet off, so
     * hideMenuItem is true and the item is hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.PARTICIPANT_MENU, menu);
        actionMenuItem = menu.findItem(ViewIds2.INVITE_ACTION);
        ActionTextView view = new ActionTextView(getContext());
        view.setText(getString(StringRes.INVITE));
        view.setOnClickListener(ParticipantFragment.this::openInviteDialog);
        actionMenuItem.setActionView(view);
        boolean isMeetStart = MeetManager.getInstance().isMeetStarted();
        boolean hideMenuItem = !FeatureFlags.isInviteEnabled() ||
                !AppRegistry.getInstance().getGroupManager().getSettings().isMeetSupported() ||
                (!FeatureFlags.isInviteDuringMeetEnabled() && isMeetStart) ||
                (presenter != null && presenter.isJoined());

        // An app named "Belrazo SDK" also hides the item when there is no current meet and
        // secondary feature flag 16 is not set.
        boolean isBelrazoSDK = "Belrazo SDK".equals(AppContext.getInstance().getSettings().getAppInfo().getName());
        if (hideMenuItem || (isBelrazoSDK && MeetManager.getCurrentMeet() == null && !MepClientInternal.hasSecondaryFeatureFlag(16))) {
            actionMenuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept in the inherited field because onViewCreated looks up the list through
        // it, not through its view parameter.
        rootView = inflater.inflate(LayoutRes.PARTICIPANT_FRAGMENT, container, false);
        return rootView;
    }

    /**
     * The adapter is released and nulled first so that presenter callbacks arriving during
     * teardown skip it; the presenter is destroyed only if it still exists.
     */
    @Override
    public void onDestroy() {
        AdapterUtil.releaseAdapter(adapter);
        adapter = null;
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        MeetManager.getInstance().setMeetVisible(false);
        super.onDestroy();
    }

    /**
     * The toolbar becomes the action bar only when the host is an AppCompatActivity, and the
     * options menu is requested only if that yields an action bar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up the toolbar
        FragmentActivity activity = getHostActivity();
        if (activity instanceof AppCompatActivity) {
            Toolbar toolbar = view.findViewById(ViewIds2.TOOLBAR);
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        }

        recyclerView = rootView.findViewById(ViewIds2.PARTICIPANT_LIST);
        // Exceptions thrown while laying out children are logged and that layout pass is dropped
        // instead of crashing the screen.
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
        adapter = new ParticipantListAdapter(getHostActivity());
        adapter.setListener(new ParticipantListAdapter.ParticipantListener() {
            @Override
            public void onRemoveClicked(SessionRoster roster) {
                ParticipantFragment.this.showRemoveConfirm(requireContext(), roster);
            }

            @Override
            public void onApproveClicked(List<SessionRoster> rosters) {
                viewModel.approveWaitingRoomUsers(rosters);
            }
        });
        // The adapter, presenter and LiveData observers are all connected before the meeting
        // subscription starts, so the first updates have somewhere to land.
        adapter.attachView(this);
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);

        if (presenter != null) {
            presenter.attachView(this);
        }
        observeViewModel();
        LiveSessionInteractor baseObject = MeetManager.getInstance().getCurrentSession();
        // Without a current session the host activity is finished and the view model never starts,
        // so the list stays empty.
        if (baseObject == null) {
            Log.w(TAG, "getBinderObject failed for session provider is null");
            getHostActivity().finish();
            return;
        }
        // The meeting is started with the session's passcode before room users are subscribed.
        viewModel.startMeeting(baseObject.getPasscode());
        viewModel.subscribeRoomUsers();
    }

    /**
     * A joining roster is added only after its RSVP status has been fetched; the row is added on
     * both success and error, and the adapter null check covers replies that arrive after
     * onDestroy. If the presenter is null, nothing is added.
     */
    @Override
    public void onParticipantJoined(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }

        if (presenter != null) {
            presenter.retrieveRsvpStatus(Arrays.asList(new Participant[]{roster}), new ResultCallback<List<Participant>>() {
                @Override
                public void onSuccess(List<Participant> result) {
                    if (adapter != null) {
                        adapter.addParticipant(roster);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (adapter != null) {
                        adapter.addParticipant(roster);
                    }
                }
            });
        }
    }

    /**
     * Replaces every row, then signals a change over all groups, from 0 to getGroupCount().
     */
    @Override
    public void setListItems(List<Participant> users) {
        final List<SessionRoster> list = new ArrayList<>();
        for (Participant user : users) {
            list.add((SessionRoster) user);
        }
        if (adapter != null) {
            adapter.setParticipants(list);
            adapter.notifyRangeChanged(0, adapter.getGroupCount());
        }
    }

    /**
     * Despite its name, me is the long-pressed roster, which may be any participant. Rosters for
     * which hasAnyMenuAction is false get no items at all.
     */
    protected void addContextMenuItems(ContextMenu menu, SessionRoster me, int mainGroup) {
        if (me == null || !AbstractParticipantFragment.hasAnyMenuAction(me)) {
            return;
        }
        final SessionRoster.InviteResponse inviteState = me.getInviteState();
        // Re-invite is offered only to offline rosters whose invite is unanswered, left or still
        // awaited, and whose order is not 20.
        if (!me.isOnline()) {
            if ((inviteState == SessionRoster.InviteResponse.NO_RESPONSE || inviteState == SessionRoster.InviteResponse.LEFT || inviteState == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE) && me.getOrder() != 20) {
                menu.add(mainGroup, 6, 0, StringRes.REINVITE);
            }
        }

        final boolean telephonyIsActive = MeetManager.getInstance().isTelephonyActive();
        final boolean isVoipActive = MeetManager.getInstance().isVoipActive();
        // With neither telephony nor VoIP active, only the user's own row gets audio items, and
        // unmuting there also needs the self-unmute flag.
        if (!telephonyIsActive && (isVoipActive == false)) {
            // Without an active call only the own roster gets audio actions
            if (me.isMyRoster()) {
                if (me.isInVoipChannel()) {
                    if (me.isAudioMuted()) {
                        if (FeatureFlags.isSelfUnmuteEnabled()) {
                            menu.add(mainGroup, 5, 0, StringRes.UNMUTE);
                        }
                    } else {
                        menu.add(mainGroup, 0, 0, StringRes.MUTE);
                    }
                    menu.add(mainGroup, 3, 0, StringRes.LEAVE_VOIP);
                } else if (me.isInTelephonySession()) {
                    if (me.isTelephoneMuted()) {
                        if (FeatureFlags.isSelfUnmuteEnabled()) {
                            menu.add(mainGroup, 5, 0, StringRes.UNMUTE);
                        }
                    } else {
                        menu.add(mainGroup, 0, 0, StringRes.MUTE);
                    }
                } else {
                    if (FeatureFlags.isVoipCallEnabled())
                        menu.add(mainGroup, 9, 0, StringRes.CALL_USING_VOIP);
                    if (FeatureFlags.isDialInEnabled() && MeetManager.getInstance().isDialInAvailable()) {
                        menu.add(mainGroup, 10, 0, StringRes.DIAL_IN);
                    }
                }
            }
        } else {
            // From here on a call is active, and offline rosters get nothing beyond the re-invite
            // item.
            if (me.isOnline()) {
                // Make host needs telephony active, a roster that is not already host, the
                // make-host feature toggle on, and a roster that is not telephony-only.
                if (telephonyIsActive && !me.isHost() && FeatureToggles.getInstance().isEnabled(FeatureRes.MAKE_HOST_FEATURE) && !me.isPureTelephonyRoster()) {
                    menu.add(mainGroup, 7, 0, StringRes.MAKE_HOST);
                }
                if (!me.isPresenter() && !me.isPureTelephonyRoster()) {
                    menu.add(mainGroup, 1, 0, StringRes.MAKE_PRESENTER);
                }
                // Remove requires telephony active, a session that allows invites, and a roster
                // other than the user's own.
                if (telephonyIsActive && MeetManager.getInstance().getCurrentSession().isAllowInvite() && !me.isMyRoster())
                    menu.add(mainGroup, 8, 0, StringRes.REMOVE);

                // The local user's roster, not the pressed one: mute-all is offered to anyone in a
                // VoIP channel or telephony session.
                final SessionRoster isManager = MeetManager.getInstance().getMyself();
                final boolean inCall = isManager != null && (isManager.isInVoipChannel() || isManager.isInTelephonySession());
                if (isManager != null && inCall) {
                    menu.add(mainGroup, 2, 0, StringRes.MUTE_ALL);
                }
                // Mute appears only while the local user is in a call and the pressed roster's
                // current channel is unmuted. Example: VoIP active, local user in VoIP, pressed
                // roster online, unmuted in VoIP and not presenter, so the menu is Make presenter,
                // Mute all, Mute.
                if (inCall && me.isInVoipChannel() && !me.isAudioMuted()) {
                    menu.add(mainGroup, 0, 0, StringRes.MUTE);
                } else if (inCall && me.isInTelephonySession() && !me.isTelephoneMuted()) {
                    menu.add(mainGroup, 0, 0, StringRes.MUTE);
                }
                // Unlike the no-call branch, the user's own row offers unmute here without
                // checking the self-unmute flag.
                if (me.isMyRoster()) {
                    if (me.isInVoipChannel()) {
                        if (me.isAudioMuted()) {
                            menu.add(mainGroup, 5, 0, StringRes.UNMUTE);
                        }
                        menu.add(mainGroup, 3, 0, StringRes.LEAVE_VOIP);
                    } else if (me.isInTelephonySession()) {
                        if (me.isTelephoneMuted()) {
                            menu.add(mainGroup, 5, 0, StringRes.UNMUTE);
                        }
                    } else {
                        if (FeatureFlags.isVoipCallEnabled())
                            menu.add(mainGroup, 9, 0, StringRes.CALL_USING_VOIP);
                        if (FeatureFlags.isDialInEnabled() && MeetManager.getInstance().isDialInAvailable()) {
                            menu.add(mainGroup, 10, 0, StringRes.DIAL_IN);
                        }
                    }
                } else if ((telephonyIsActive && FeatureFlags.isHostUnmuteEnabled())
                        || (isVoipActive && FeatureFlags.isPresenterUnmuteEnabled())) {
                    if (inCall && me.isInVoipChannel() && me.isAudioMuted()) {
                        menu.add(mainGroup, 5, 0, StringRes.UNMUTE);
                    } else if (inCall && me.isInTelephonySession() && me.isTelephoneMuted()) {
                        menu.add(mainGroup, 5, 0, StringRes.UNMUTE);
                    }
                }
            }
        }
    }

    /**
     * Null rosters are ignored, and so are removals after onDestroy has cleared the adapter.
     */
    @Override
    public void onParticipantLeft(SessionRoster roster) {
        if (roster == null) {
            return;
        }
        if (adapter != null)
            adapter.removeParticipant(roster);
    }

    /**
     * The roster is matched by its SSRC; if it is unknown it is added as a new row, otherwise the
     * whole list is refreshed rather than a single row.
     */
    @Override
    public void onParticipantUpdated(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }
        if (adapter != null) {
            if (adapter.findById(roster.getSsrc()) == null) {
                adapter.addParticipant(roster);
            } else {
                adapter.refresh();
            }
        }
    }
}
