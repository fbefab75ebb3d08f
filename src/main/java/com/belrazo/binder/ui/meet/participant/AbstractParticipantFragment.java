/*
 * Shows the participants of a running meeting in a list and lets the user act on them through a
 * context menu for each row. The fragment creates a ParticipantPresenterImpl in onCreate and
 * attaches itself as that presenter's view once the list exists in onViewCreated. It detaches the
 * presenter in onDestroyView and cleans it up in onDestroy. Roster changes arrive through the
 * ParticipantView callbacks, which add, remove and re-sort rows in the adapter the subclass
 * supplies. Tapping a row opens its context menu: populateContextMenu decides which actions
 * appear, and onContextItemSelected maps each chosen item id to a presenter call or a posted
 * event.
 */
package com.belrazo.binder.ui.meet.participant;

import parcel.ParcelUtil;

import app.invite.InviteGate;

import core.BinderEvents;
import base.BaseFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import res.FeatureFlags;
import app.res.StringRes;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.core.ObjectCache;
import app.meet.MeetControls;
import feature.FeatureToggles;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.SessionRoster;
import meetconfig.MeetAnalytics;
import meetconfig.MeetFeatures;
import app.call.util.MeetUtil;
import app.util2.AdapterUtil;
import app.util2.UserCapUtil;
import app.interactor.ResultCallback;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.EventBusUtils;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.MeetNoticeDialog;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.Roster;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.util.Log;

import call.CallConnection;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractParticipantFragment extends BaseFragment implements ParticipantView, AdapterView.OnItemClickListener {
    private static final String TAG = "c";
    /**
     * Created in onCreate and set to null in onDestroy, so most uses check it for null. Between
     * onViewCreated and onDestroyView it holds this fragment as its view.
     */
    protected ParticipantPresenter presenter;
    /**
     * Built by createAdapter in onViewCreated and released in onDestroy. The roster callbacks skip
     * their work while it is null, except setListItems, which expects it to be set already.
     */
    private BaseParticipantAdapter adapter;
    protected AbsListView listView;
    /**
     * Taken from the meeting controller's layout in onCreate. It stays null when no controller is
     * cached, and populateContextMenu then treats invitations as allowed.
     */
    protected InviteGate inviteGate;
    protected MeetControls meetController;
    /**
     * Dismissed and cleared when the view is destroyed, or when the local user stops being host
     * while the dismiss_host_dialog flag is on.
     */
    private MeetNoticeDialog dialogFragment;

    /**
     * Scans the adapter rows and returns true at the first participant whose invite state is
     * JOINED and who is on VoIP or telephone audio. It returns false when there is no adapter or
     * no such row. populateContextMenu uses the result to decide whether Mute all is offered.
     */
    private boolean hasJoinedAudience() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                SessionRoster member = adapter.getItem(i);
                if (member.getInviteState() == SessionRoster.InviteResponse.JOINED && (member.isInTelephonySession() || member.isInVoipChannel())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void dismissDialog() {
        try {
            if (dialogFragment != null) {
                dialogFragment.dismiss();
                dialogFragment = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否有进一步的功能（比如Mute）
     */
    public static boolean hasAnyMenuAction(SessionRoster info) {
        boolean ret = false;

        SessionRoster self = MeetManager.getInstance().getMyRoster();
        if (info == null || self == null)
            return ret;

        boolean isHost = self.isHost();
        boolean isPresenter = self.isPresenter();
        boolean isSelectItemSelf = info.isMyRoster();
        boolean isVoipChannelOpen = self.isInVoipChannel() || self.isInTelephonySession();
        // Leave-audio applies only to the user's own row while they are on VoIP or telephone
        // audio. Unlike the other flags, it is not cleared for offline rows.
        boolean showLeaveVoip = isVoipChannelOpen && isSelectItemSelf;

        boolean showMute;
        boolean showMakePresenter;
        boolean showUnmute;
        boolean showCallWithVoip;
        boolean showCallRemove;
        boolean showDial;

        if (isHost || isPresenter) {
            // Only a host can mute, and never another host.
            showMute = isHost && !info.isHost();
            showMakePresenter = !info.isPresenter();
            isVoipChannelOpen = self.isInVoipChannel() || self.isInTelephonySession();
            boolean currentIsMuted = false;
            // This flag is set only for another participant while the local user is on audio. Its
            // value is the negation of the target's mute state on whichever audio path the target
            // uses, with VoIP checked first.
            if (!isSelectItemSelf && isVoipChannelOpen) {
                if (info.isInVoipChannel()) {
                    currentIsMuted = !info.isAudioMuted();
                } else if (info.isInTelephonySession()) {
                    currentIsMuted = !info.isTelephoneMuted();
                }
            }
            showUnmute = currentIsMuted;
            showCallRemove = isVoipChannelOpen;
        } else {
            showCallRemove = false;
            showMute = false;
            showMakePresenter = false;
            showUnmute = false;
        }
        // Both flags concern only the user's own row: VoIP call applies when already on VoIP, and
        // dial applies when on no audio path at all.
        showCallWithVoip = isSelectItemSelf && self.isInVoipChannel();
        showDial = isSelectItemSelf && !self.isInVoipChannel() && !self.isInTelephonySession();

        boolean canInviteAgain;

        // An offline participant can only be re-invited, so every flag except leave-audio is
        // forced off here.
        if (!info.isOnline()) {
            canInviteAgain = (info.getInviteState() == SessionRoster.InviteResponse.NO_RESPONSE
                    || info.getInviteState() == SessionRoster.InviteResponse.LEFT
                    || info.getInviteState() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE);

            showDial = false;
            showMute = false;
            showMakePresenter = false;
            showCallRemove = false;
            showUnmute = false;
            showCallWithVoip = false;
        } else {
            canInviteAgain = false;
        }


        if (
                showMute ||
                        showMakePresenter ||
                        showUnmute ||
                        showLeaveVoip ||
                        showCallRemove ||
                        showCallWithVoip ||
                        showDial ||
                        canInviteAgain) {
            ret = true;
        }

        return ret;
    }


    /**
     * Starts the invite flow for the current meeting board and does nothing when no board is
     * loaded. It stops early when the user-limit check reports true, when the cached controller
     * has a leave event (which it fires with null arguments), or when an external invite listener
     * is registered. Only when none of these applies does it build the member lists and broadcast
     * BinderEvents.INVITE_ACTION. fromTeams is iterated, so it must not be null.
     */
    public static void startInvite(Context context, List<BoardUser> fromTeams) {
        Board board = MeetManager.getInstance().getBoard();
        if (board == null) {
            return;
        }

        List<BoardUser> internalUsers = board.getUsersFiltered(true);
        // The count passed leaves out one user: with 5 internal board users the limit check
        // receives 4. A true result aborts the invite.
        if (UserCapUtil.checkMeetUsersLimitSession(true, internalUsers.size() - 1)) {
            return;
        }

        MeetManager.trackEvent("User Action", "Invite button clicked");
        String boardId = MeetManager.getInstance().getBoardId();
        MeetControls controls = (MeetControls) ObjectCache.getInstance().get(boardId, "MeetSessionController");
        if (controls != null && controls.getLeaveEvent() != null) {
            controls.getLeaveEvent().onClick(null, null);
            return;
        }

        // An external invite listener takes over the whole flow. It receives the current call
        // connection, or null if the query fails, and nothing is broadcast.
        if (MeetManager.getInviteListener() != null) {
            Log.i(TAG, "click invite: notify callback");
            MeetManager.getInstance().queryCallConnection(new ResultCallback<CallConnection>() {
                @Override
                public void onCompleted(CallConnection connection) {
                    MeetManager.getInviteListener().onClick(null, connection);
                }

                @Override
                public void onError(int errorCode, String message) {
                    MeetManager.getInviteListener().onClick(null, null);
                }
            });

            return;
        }

        Bundle extras = new Bundle();

        boolean support_private_meeting = MeetUtil.canDeleteMeet(board.getUserBoard());

        List<? extends Roster> items = MeetManager.getInstance().getRosters();
        List<Parcelable> members = new ArrayList<>();
        // The already-invited list is attached only when the meeting has rosters. It holds every
        // SessionRoster except pure telephony ones, followed by the fromTeams users, each stored
        // as an id and object-id pair.
        if (items != null && !items.isEmpty()) {
            List<EntityVO> allMembers = new ArrayList<>();
            for (Roster item : items) {
                if (item instanceof SessionRoster) {
                    SessionRoster roster = (SessionRoster) item;
                    if (roster.isPureTelephonyRoster()) {
                        // ignore the pure PSTN roster
                        continue;
                    }
                    EntityVO memberVO = new UserObjectVO();
                    memberVO.setItemId(roster.getId());
                    memberVO.setObjectId(roster.getObjectId());
                    allMembers.add(memberVO);
                }
            }
            for (BoardUser boardUser : fromTeams) {
                EntityVO memberVO = new UserObjectVO();
                memberVO.setItemId(boardUser.getId());
                memberVO.setObjectId(boardUser.getObjectId());
                allMembers.add(memberVO);
            }

            extras.putParcelable("extra_invited_members", ParcelUtil.wrap(allMembers));
        }

        // initial_members lists the board's internal users, followed by one team entry per
        // fromTeams user built from that user's statistics. It is sent even when the meeting has
        // no rosters.
        for (BoardUser boardMember : internalUsers) {
            members.add(ParcelUtil.wrap(BinderMemberVO.from(boardMember)));
        }

        for (BoardUser team : fromTeams) {
            members.add(ParcelUtil.wrap(UserTeamVO.from(team.getStatistics())));
        }

        extras.putBoolean("invite_support_email", true);
        extras.putBoolean("invite_enable_private_meeting", support_private_meeting);
        extras.putParcelableArrayList("initial_members", new ArrayList<>(members));

        // Sent through LocalBroadcastManager, so only receivers registered inside this app's
        // process see the request.
        Intent intent = new Intent(BinderEvents.INVITE_ACTION);
        intent.putExtra("invite_type", 5);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Menu id 6: records analytics, then asks the presenter to re-invite the participant at the
     * menu's list position.
     */
    private void inviteAgain(AdapterView.AdapterContextMenuInfo info) {
        MeetManager.trackEvent("User Action", "onInviteAgain of ParticipantFragment");
        SessionRoster item = (SessionRoster) listView.getItemAtPosition(info.position);
        MeetAnalytics.onInviteAgain();
        if (presenter != null) {
            presenter.reInvite(item);
        }
    }

    private void leaveVoip() {
        MeetManager.trackEvent("User Action", "onLeaveVoip of ParticipantFragment");
        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    /**
     * Menu id 7: hands the host role to the selected participant. A position that resolves to no
     * row is ignored.
     */
    private void makeHost(AdapterView.AdapterContextMenuInfo info) {
        MeetManager.trackEvent("User Action", "onMakeHost of ParticipantFragment");
        SessionRoster item = (SessionRoster) listView.getItemAtPosition(info.position);
        if (item != null) {
            presenter.assignHost(item);
        }
    }

    private void makePresenter(AdapterView.AdapterContextMenuInfo info) {
        MeetManager.trackEvent("User Action", "onMakePresenter of ParticipantFragment");
        SessionRoster item = (SessionRoster) listView.getItemAtPosition(info.position);
        if (presenter != null) {
            presenter.makePresenter(item);
        }
    }

    /**
     * Menu id 0: the user's own row goes through the self-mute path, and any other row goes
     * through the participant-mute path.
     */
    private void mute(AdapterView.AdapterContextMenuInfo info) {
        MeetManager.trackEvent("User Action", "onMute of ParticipantFragment");
        SessionRoster item = (SessionRoster) listView.getItemAtPosition(info.position);
        if (presenter != null) {
            if (item.isMyRoster()) {
                presenter.muteMyself();
            } else {
                presenter.muteParticipant(item);
            }
        }
    }

    private void muteAll() {
        MeetManager.trackEvent("User Action", "onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAll();
        }
    }

    private void removeParticipant(AdapterView.AdapterContextMenuInfo info) {
        SessionRoster member = (SessionRoster) listView.getItemAtPosition(info.position);
        if (presenter != null) {
            presenter.removeParticipant(member);
        }
    }

    /**
     * Menu id 5: unmutes the user's own row directly. Another participant is unmuted only when the
     * local user is host with host-unmute enabled, or presenter with presenter-unmute enabled;
     * otherwise the choice does nothing.
     */
    private void unmute(AdapterView.AdapterContextMenuInfo info) {
        MeetManager.trackEvent("User Action", "onUnmute of ParticipantFragment");
        SessionRoster member = (SessionRoster) listView.getItemAtPosition(info.position);
        SessionRoster self = MeetManager.getInstance().getMyRoster();
        if (presenter != null) {
            if (member.isMyRoster()) {
                presenter.unmuteMyself();
            } else {
                if ((self.isHost() && MeetFeatures.isHostUnmuteEnabled()) || (self.isPresenter() && MeetFeatures.isPresenterUnmuteEnabled())) {
                    presenter.unmuteParticipant(member);
                }
            }
        }
    }

    /**
     * Subclasses supply the list's adapter. It is requested anew each time the view is created.
     */
    protected abstract BaseParticipantAdapter createAdapter();

    @Override
    public void refreshList() {
        // Change notification is switched off before sorting and left off afterwards; only
        // setListItems turns it back on. The list is refreshed once at the end.
        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.sortItems();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void dismissProgress() {
        ProgressHelper.setVisible(getHostActivity(), false);
    }

    @Override
    public void onInviteSent() {
        FragmentNavigator.showToast(getContext(), StringRes.invite_sent);
    }

    /**
     * Adds the actions for one row to the menu. onContextItemSelected handles only group 13, so
     * callers must pass that group. Nothing is added when the row is null or hasAnyMenuAction
     * finds nothing. Outside presenter and VoIP modes, only re-invite and the user's own audio
     * actions can appear. In those modes, offline rows get nothing beyond re-invite, and online
     * rows get host, presenter, remove, mute, mute-all and unmute actions as the checks below
     * allow.
     */
    protected void populateContextMenu(final ContextMenu menu, final SessionRoster item, final int MENU_GROUP_ID) {
        if (item != null && hasAnyMenuAction(item)) {
            SessionRoster.InviteResponse inviteResponse = item.getInviteState();
            if (!item.isOnline() &&
                    (inviteResponse == SessionRoster.InviteResponse.NO_RESPONSE || inviteResponse == SessionRoster.InviteResponse.LEFT || inviteResponse == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE)
                    && (inviteGate == null || inviteGate.isInviteEnabled())) {
                // Order 20 suppresses only the re-invite entry; the rest of the menu is still
                // built.
                if (item.getOrder() == 20) {
                    // don't support invite PSTN again
                } else {
                    menu.add(MENU_GROUP_ID, 6, 0, StringRes.invite_again);
                }
            }

            final boolean isAnyPresenterMode = MeetManager.getInstance().isAnyPresenterMode();
            final boolean isVoipMode = MeetManager.getInstance().isVoipMode();
            // Without presenter or VoIP mode, only the user's own row gets audio actions, and
            // self-unmute also depends on isSelfUnmuteEnabled. Other online rows get no entries in
            // this branch.
            if (!isAnyPresenterMode && !isVoipMode) {
                if (item.isMyRoster()) {
                    if (item.isInVoipChannel()) {
                        if (item.isAudioMuted()) {
                            if (MeetFeatures.isSelfUnmuteEnabled()) {
                                menu.add(MENU_GROUP_ID, 5, 0, StringRes.unmute);
                            }
                        } else {
                            menu.add(MENU_GROUP_ID, 0, 0, StringRes.mute);
                        }
                        menu.add(MENU_GROUP_ID, 3, 0, StringRes.leave_audio);
                    } else if (item.isInTelephonySession()) {
                        if (item.isTelephoneMuted()) {
                            if (MeetFeatures.isSelfUnmuteEnabled()) {
                                menu.add(MENU_GROUP_ID, 5, 0, StringRes.unmute);
                            }
                        } else {
                            menu.add(MENU_GROUP_ID, 0, 0, StringRes.mute);
                        }
                    } else {
                        if (MeetFeatures.isVoipCallEnabled()) {
                            menu.add(MENU_GROUP_ID, 9, 0, StringRes.call_using_voip);
                        }
                        if (MeetFeatures.isDialInEnabled() && MeetManager.getInstance().isDialInSupported()) {
                            menu.add(MENU_GROUP_ID, 10, 0, StringRes.dial_in);
                        }
                    }
                }
                return;
            }

            boolean hasSomeOneJoinedAudience = hasJoinedAudience();

            //only operations for online participant
            if (!item.isOnline()) {
                return;
            }

            //under audience mode
            if (isAnyPresenterMode && !item.isHost() && FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_make_host) && !item.isPureTelephonyRoster()) {
                menu.add(MENU_GROUP_ID, 7, 0, StringRes.make_host);
            }
            if (!item.isPresenter() && !item.isPureTelephonyRoster()) {
                menu.add(MENU_GROUP_ID, 1, 0, StringRes.make_presenter);
            }
            // Remove participant needs both presenter mode and a personal-room board.
            if (isAnyPresenterMode) {
                if (MeetManager.getInstance().getBoard().isPersonalRoom()) {
                    menu.add(MENU_GROUP_ID, 8, 0, StringRes.remove_participant);
                }
            }

            SessionRoster runningUser = MeetManager.getInstance().getMyRoster();
            // Mute, mute all and unmuting others all require the local user to be on VoIP or
            // telephone audio. A missing local roster counts as not in a call.
            boolean inCall = runningUser != null && (runningUser.isInVoipChannel() || runningUser.isInTelephonySession());
            if (inCall && item.isInVoipChannel() && !item.isAudioMuted()) {
                menu.add(MENU_GROUP_ID, 0, 0, StringRes.mute);
            } else if (inCall && item.isInTelephonySession() && !item.isTelephoneMuted()) {
                menu.add(MENU_GROUP_ID, 0, 0, StringRes.mute);
            }

            if (inCall && hasSomeOneJoinedAudience) {
                menu.add(MENU_GROUP_ID, 2, 0, StringRes.mute_all);
            }

            // Unlike the non-presenter branch above, unmuting oneself here does not check
            // isSelfUnmuteEnabled.
            if (item.isMyRoster()) {
                if (item.isInVoipChannel()) {
                    if (item.isAudioMuted()) {
                        menu.add(MENU_GROUP_ID, 5, 0, StringRes.unmute);
                    }
                    menu.add(MENU_GROUP_ID, 3, 0, StringRes.leave_audio);
                } else if (item.isInTelephonySession()) {
                    if (item.isTelephoneMuted()) {
                        menu.add(MENU_GROUP_ID, 5, 0, StringRes.unmute);
                    }
                } else {
                    if (MeetFeatures.isVoipCallEnabled()) {
                        menu.add(MENU_GROUP_ID, 9, 0, StringRes.call_using_voip);
                    }
                    if (MeetFeatures.isDialInEnabled() && MeetManager.getInstance().isDialInSupported()) {
                        menu.add(MENU_GROUP_ID, 10, 0, StringRes.dial_in);
                    }
                }
            } else {
                // Unmuting another participant is gated by mode, not by the local user's role:
                // host-unmute is checked in presenter mode, and presenter-unmute is checked in
                // VoIP mode.
                if ((isAnyPresenterMode && MeetFeatures.isHostUnmuteEnabled()) ||
                        (isVoipMode && MeetFeatures.isPresenterUnmuteEnabled())) {
                    if (inCall && item.isInVoipChannel() && item.isAudioMuted()) {
                        menu.add(MENU_GROUP_ID, 5, 0, StringRes.unmute);
                    } else if (inCall && item.isInTelephonySession() && item.isTelephoneMuted()) {
                        menu.add(MENU_GROUP_ID, 5, 0, StringRes.unmute);
                    }
                }
            }
        }
    }

    @Override
    public void setHandRaised(boolean handRaised) {
        if (adapter != null) {
            adapter.setSortingEnabled(handRaised);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessage(int msgId) {
        String message = getString(msgId);
        MXAlertDialog.showAlert(getContext(), message, null);
    }

    /**
     * True only while a presenter exists and reports that it has joined. setListItems uses this to
     * choose whether the adapter sorts.
     */
    public boolean isPresenterMode() {
        return presenter != null && presenter.isJoined();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-item selections are offered to every fragment in the activity, so any group
        // other than 13 is passed on unhandled.
        if (item.getGroupId() != 13) {
            return super.onContextItemSelected(item);
        }
        // Items 2, 3, 9 and 10 ignore the menu info; the others use its position to find the row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 0:
                mute(info);
                return true;
            case 1:
                makePresenter(info);
                return true;
            case 2:
                muteAll();
                return true;
            case 3:
                leaveVoip();
                return true;
            case 5:
                unmute(info);
                return true;
            case 6:
                inviteAgain(info);
                return true;
            case 7:
                makeHost(info);
                return true;
            case 8:
                removeParticipant(info);
                return true;
            case 9:
                // Call-using-VoIP and dial-in do not go through the presenter. They are posted as
                // simple events on the event bus for a subscriber to handle.
                MeetManager.logUserAction("[UserAction]onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                EventBusUtils.post(new EventBusUtils.SimpleEvent(4097));
                return true;

            case 10:
                MeetManager.logUserAction("[UserAction]onParticipantFragment: MENU_ID_DIAL_IN");
                EventBusUtils.post(new EventBusUtils.SimpleEvent(4098));
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is initialized before the view exists and is attached to this fragment
        // only later, in onViewCreated.
        this.presenter = new ParticipantPresenterImpl();
        this.presenter.initialize(null);

        String boardId = MeetManager.getInstance().getBoardId();
        // The meeting controller is shared through ObjectCache under the board id, the same lookup
        // startInvite uses. When present, its layout serves as the invite gate.
        this.meetController = (MeetControls) ObjectCache.getInstance().get(boardId, "MeetSessionController");
        if ((meetController != null)) {
            this.inviteGate = this.meetController.getLayout();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        SessionRoster item = (SessionRoster) listView.getItemAtPosition(position);
    }

    @Override
    public void onDestroy() {
        // Releases the adapter and cleans up the presenter, setting both to null so that late
        // callbacks find nothing to update.
        AdapterUtil.release(adapter);
        adapter = null;
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaching first stops the presenter from calling back into a view that is being torn
        // down. The presenter itself lives on until onDestroy.
        if (presenter != null) {
            presenter.detachView();
        }
        dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        parent.showContextMenuForChild(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh adapter is created each time the view is built, and the layout must contain a
        // list with the id android.R.id.list. The presenter is attached last, after the adapter is
        // in place.
        adapter = createAdapter();
        listView = view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(this);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onParticipantJoined(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }

        // Adds and sorts with notification off, then refreshes once, so the new row appears in its
        // sorted position.
        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.add(roster);
            adapter.sortItems();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateAudioList(List<AudioSession.AudioStatus> audioSources) {
        // The statuses themselves are not read; only a redraw is triggered.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setListItems(List<Participant> items) {
        // A null or empty list leaves the current rows in place. Otherwise the rows are replaced
        // wholesale, each Participant cast to SessionRoster, and notify-on-change is turned back
        // on after the single sort. The adapter is not null-checked, so this must run only after
        // onViewCreated.
        if (items != null && !items.isEmpty()) {
            adapter.setSortingEnabled(isPresenterMode());
            adapter.setNotifyOnChange(false);
            adapter.clear();
            for (Participant item : items) {
                adapter.add((SessionRoster) item);
            }
            adapter.sortItems();
            adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onParticipantLeft(SessionRoster roster) {
        if (adapter != null) {
            // No re-sort is needed, because removing a row keeps the remaining rows in order.
            adapter.remove(roster);
        }
    }

    @Override
    public void onParticipantUpdated(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }

        // With the dismiss_host_dialog flag on, an update showing that the local user is no longer
        // host closes any visible notice dialog.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.dismiss_host_dialog) && roster.isMyRoster() && !roster.isHost()) {
            if (dialogFragment != null && dialogFragment.isVisible()) {
                dialogFragment.dismiss();
                dialogFragment = null;
            }
        }

        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            // Rows are matched by ssrc. An unknown ssrc adds a new row and sorts; a known one only
            // triggers a redraw, without re-sorting.
            Object old = adapter.findById(roster.getSsrc());
            if (old == null) {
                adapter.add(roster);
                adapter.sortItems();
            }
            adapter.notifyDataSetChanged();
        }
    }
}
