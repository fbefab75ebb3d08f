/*
 * Connects the participant list view to MeetManager and a BinderController repository. initialize
 * must run first: it registers for bus events and creates the repository that attachView, the RSVP
 * lookup and team fetches use, and destroy releases it. attachView loads participants, applies
 * RSVP statuses and hands the list to the view, and reloads on later RSVP updates. Mute, unmute,
 * invite and removal actions call MeetManager and report back through the view only while one is
 * attached. Bus handlers forward audio, participant and hand-raise events to the current view.
 */
package com.belrazo.binder.ui.meet.participant;

import android.text.TextUtils;

import app.callbacks.BinderResult;
import app.model2.Board;
import app.model2.BaseObject;
import app.model2.BoardUser;
import app.model2.SessionRoster;
import app.model2.UserBinder;
import app.model2.UserTeam;
import app.res.StringRes;

import app.util.StringUtils;
import com.belrazo.binder.ui.meet.EventBusUtils;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

public class ParticipantPresenterImpl implements ParticipantPresenter,
        BinderRepository.MembersDataListener {
    private static final String TAG = "B";
    /**
     * Exists only between initialize and destroy; attachView uses it without a null check, so it
     * must not be called after destroy or before initialize.
     */
    private BinderController repository;

    /**
     * Null while detached; every asynchronous callback checks it before use, because responses can
     * arrive after detachView.
     */
    private ParticipantView view;

    /**
     * Filled by loadParticipants; muteMyself and unmuteMyself send this value on the MeetManager
     * path, so it stays null until a load finds this user.
     */
    private SessionRoster myself = null;
    private SessionRoster host = null;

    /**
     * One list object shared by subscribeTeams, onMembersLoaded and onMembersRemovedData; getTeams
     * returns it directly, so callers see later changes.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Read once in initialize; it decides whether attachView registers the data listener and
     * whether up-to-date changes refetch teams.
     */
    private boolean teamsEnabled = false;

    @Override
    public void initialize(Void aVoid) {
        // Registering here means bus handlers can run before attachView; each one tolerates a null
        // view.
        EventBusUtils.register(this);
        teamsEnabled = MyProfileInteractorImpl.getInstance().getOrganization().isTeamsEnabled();
        // onCreate(): instantiate repository instance.
        repository = new BinderController();
    }

    @Override
    public void attachView(ParticipantView viewItf) {
        this.view = viewItf;

        // onViewCreate(): register a binder event listener; other callbacks keep their defaults.
        repository.addBinderListener(new BinderRepository.BinderEventListener() {
            @Override
            public void onRsvpUpdated() {
                Log.d(TAG, "onBinderRSVPUpdated");
                loadParticipants();
            }

            @Override
            public void onUpToDateChanged(boolean utd) {
                if (teamsEnabled) {
                    subscribeTeams();
                }
            }
        });

        if (teamsEnabled) {
            // Only with team features on do onMembersLoaded and onMembersRemovedData receive calls
            // that fill the teams list.
            repository.registerDataListener(this);
        }

        BaseObject binder = MeetManager.getInstance().getBinder();
        if (binder != null) {
            // The summary result is not used here; only a failure is logged.
            repository.fetchBinderSummary(binder.getObjectId(), new ResultCallback<BinderResult>() {
                @Override
                public void onSuccess(BinderResult binderSummary) {
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "load errorCode={},message={}", errCode, errMsg);
                }
            });
        } else {
            Log.e(TAG, "onViewCreate binder object is null");
        }

        // The first load on attach; later reloads come from the RSVP listener above.
        loadParticipants();
    }

    private void subscribeTeams() {
        // Cleared before the fetch, so getTeams returns an empty list until the response arrives
        // and stays empty if it fails.
        teams.clear();
        repository.fetchBinderMembers(new ResultCallback<List<BoardUser>>() {
            @Override
            public void onSuccess(List<BoardUser> boardUsers) {
                Log.d(TAG, "subscribeTeams teams = {}", boardUsers);
                if (boardUsers != null) {
                    teams.addAll(boardUsers);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeTeams errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Records host and myself from the meeting's participants, then shows them once RSVP statuses
     * are applied. Every participant must be a SessionRoster or the cast throws. If several match, the
     * last one wins. If none match, the previous value is kept.
     */
    private void loadParticipants() {
        final List<Participant> participants = MeetManager.getInstance().getParticipants();
        for (Participant m : participants) {
            // A participant that is not a SessionRoster throws here.
            SessionRoster member = (SessionRoster) m;
            if (member.isHost()) {
                host = member;
            }
            if (m.isMyself()) {
                myself = (SessionRoster) m;
            }
        }
        // The list is captured as final so the callback can pass it to the view once statuses are
        // applied.
        retrieveRsvpStatus(participants, new ResultCallback<List<Participant>>() {
            @Override
            public void onSuccess(List<Participant> result) {
                if (view != null) {
                    // Passes the original list. retrieveRsvpStatus changes these same SessionRoster
                    // objects, so they already carry the statuses.
                    view.setListItems(participants);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "retrieveMembersRSVPStatus errorCode={},message={}", errorCode, message);
            }
        });
    }

    @Override
    public void destroy() {
        EventBusUtils.unregister(this);
        // After the first call the repository is null, so a repeated destroy only unregisters from
        // the bus again.
        if (repository != null) {
            repository.release();
            repository = null;
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void muteParticipant(SessionRoster member) {
        if (this.view != null) {
            this.view.showProgress();
        }

        // Only this user's own mute goes to the audio controller, and only when one exists; every
        // other member, or this user with no controller, goes through MeetManager in a one-element
        // list.
        if (member.isMyself() && MeetManager.getInstance().getAudioController() != null) {
            Log.i(TAG, "mute: sent mute request to mms.");
            MeetManager.getInstance().getAudioController().mute(
                    new ApiCallback<Void>() {
                        @Override
                        public void onError(SessionError error) {
                            if (view != null) {
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onCompleted(Void result) {
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
        } else {
            Log.i(TAG, "mute: sent mute request to biz.");
            List<Participant> mutedParticipants = new ArrayList<>();
            mutedParticipants.add(member);

            MeetManager.getInstance().muteParticipants(
                    mutedParticipants,
                    new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            if (view != null) {
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(SessionError error) {
                            if (view != null) {
                                view.hideProgress();
                                // Only the MeetManager path reports failure to the user; a
                                // controller failure just hides progress.
                                view.showMessage(StringRes.operationFailed);
                            }
                        }
                    });
        }
    }

    @Override
    public void unmuteMyself() {
        if (this.view != null) {
            this.view.showProgress();
        }

        // Prefers the audio controller; without one, the request goes to MeetManager on behalf of
        // the recorded myself.
        if (MeetManager.getInstance().getAudioController() != null) {
            Log.i(TAG, "unmuteMyself: send unmute request to mms.");
            MeetManager.getInstance().getAudioController().unmute(new ApiCallback<Void>() {
                @Override
                public void onError(SessionError error) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            Log.i(TAG, "unmuteMyself: send unmute request to biz.");
            if (this.view != null) {
                this.view.showProgress();
            }

            final List<Participant> unmutedParticipants = new ArrayList<>();
            // Uses myself from the last loadParticipants, so the request names whichever roster
            // entry that load recorded.
            unmutedParticipants.add(myself);
            MeetManager.getInstance().unmuteParticipants(unmutedParticipants,
                    new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            if (view != null) {
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(SessionError error) {
                            if (view != null) {
                                view.hideProgress();
                                view.showMessage(StringRes.operationFailed);
                            }
                        }
                    });
        }
    }

    @Override
    public void muteAll() {
        if (this.view != null) {
            this.view.showProgress();
        }
        // Failure only hides progress; no message is shown.
        MeetManager.getInstance().muteAll(
                new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(SessionError error) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    @Override
    public void muteMyself() {
        if (MeetManager.getInstance().getAudioController() != null) {
            Log.i(TAG, "muteMyself: send mute request to mms.");
            // The controller path shows no progress and passes no callback, unlike the MeetManager
            // path below.
            MeetManager.getInstance().getAudioController().mute(null);
        } else {
            Log.i(TAG, "muteMyself: send mute request to biz.");
            if (this.view != null) {
                this.view.showProgress();
            }

            final List<Participant> mutedParticipants = new ArrayList<>();
            mutedParticipants.add(myself);
            MeetManager.getInstance().muteParticipants(mutedParticipants,
                    new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            if (view != null) {
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(SessionError error) {
                            if (view != null) {
                                view.hideProgress();
                                view.showMessage(StringRes.operationFailed);
                            }
                        }
                    });
        }
    }

    @Override
    public boolean isJoined() {
        return MeetManager.getInstance().isJoined();
    }

    @Override
    public void unmuteAll() {
        // Returns with no feedback when there is no session, and non-hosts get no request and no
        // feedback either.
        if (MeetManager.getInstance().getSession() == null) {
            return;
        }
        if (MeetManager.isHost()) {
            MeetManager.getInstance().unmuteAll(
                    new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            if (view != null) {
                                // No progress is shown for this action, so success is confirmed
                                // with a toast instead.
                                view.showToast(StringRes.unmuteAllSent);
                            }
                        }

                        @Override
                        public void onError(SessionError error) {
                            if (view != null) {
                                view.showMessage(StringRes.unmuteAllFailed);
                            }
                        }
                    });
        }
    }

    @Override
    public void assignHost(SessionRoster member) {
        // Passes the request on with no callback; the view learns of the change through later
        // session events.
        MeetManager.getInstance().assignHost(member);
    }

    @Override
    public void removeParticipant(SessionRoster member) {
        // The outcome is only logged; the view is not told of success or failure.
        MeetManager.getInstance().removeParticipant(member, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "onRemoveParticipant sucess");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "invonRemoveParticipantite(), errorCode={}, message={}",
                        errorCode, message);
            }
        });
    }

    @Override
    public void removeFromCallStage(SessionRoster member) {
        // Sends an unmute request for this one member through MeetManager, which is also what
        // unmuteParticipant does by default.
        final List<Participant> unmutedParticipants = new ArrayList<>();
        unmutedParticipants.add(member);

        if (this.view != null) {
            this.view.showProgress();
        }
        MeetManager.getInstance().unmuteParticipants(unmutedParticipants,
                new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(SessionError error) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    @Override
    public void leaveVoip() {
        // The list refreshes straight after the request, without waiting for it to complete.
        MeetManager.getInstance().leaveAudio();
        if (view != null) {
            view.refreshList();
        }
    }

    @Override
    public void makePresenter(SessionRoster member) {
        // As with leaveVoip, the list is refreshed at once rather than after a confirmation.
        MeetManager.getInstance().makePresenter(member);
        if (view != null) {
            view.refreshList();
        }
    }

    @Override
    public void cancelParticipantRequest(SessionRoster member) {
        // Passed on with no callback and no view update.
        MeetManager.getInstance().cancelParticipantRequest(member);
    }

    /**
     * Every member must be a SessionRoster. The callback always gets the same list, with statuses added
     * where the lookup succeeded. Exception: if the repository is null, the callback is never
     * called.
     */
    @Override
    public void retrieveRsvpStatus(final List<Participant> members,
                                   final ResultCallback<List<Participant>> callback) {
        // IDs are collected in list order and passed to the lookup, whose result map is keyed by
        // these same user IDs.
        List<String> rosterIds = new ArrayList<>();
        for (Participant m : members) {
            SessionRoster member = (SessionRoster) m;
            rosterIds.add(member.getUserId());
        }

        if (repository != null) {
            Board board = MeetManager.getInstance().getBinder();
            // With no board there is nothing to look up, so members are returned with their
            // statuses unchanged.
            if (board == null) {
                if (callback != null) {
                    callback.onSuccess(members);
                }
                return;
            }
            // Read before the lookup, so the check below uses the board's users as of this call.
            final List<BoardUser> users = board.getUsersFiltered(true);

            UserBinder meet = new UserBinder();
            meet.setBoardId(board.getBoardId());
            repository.checkMembersExist(meet, rosterIds, false,
                    new ResultCallback<Map<String, Integer>>() {
                        @Override
                        public void onSuccess(Map<String, Integer> rsvpStatus) {
                            Log.d(TAG, "retrieveMembersRSVPStatus: {}", rsvpStatus);
                            for (Participant m : members) {
                                SessionRoster member = (SessionRoster) m;
                                String id = member.getUserId();
                                // A member whose ID is missing from the map keeps its previous
                                // status.
                                Integer rsvp = rsvpStatus.get(id);
                                if (rsvp != null) {
                                    member.setRsvpStatus(rsvp);
                                    // A status of 0 becomes 10, which the log names RSVP_ACCEPTED,
                                    // when a board user with status 0 has this member's user ID.
                                    // For example, member ID "a1" with status 0 plus such a board
                                    // user gives 10.
                                    if (rsvp == 0 && users != null) {
                                        for (BoardUser user : users) {
                                            if (TextUtils.equals(user.getUserId(), id)
                                                    && user.getStatus() == 0) {
                                                Log.d(TAG, "retrieveMembersRSVPStatus: {} RSVP_ACCEPTED", member.getEmail());
                                                member.setRsvpStatus(10);
                                            }
                                        }
                                    }
                                }
                            }
                            if (callback != null) {
                                callback.onSuccess(members);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}",
                                    errorCode, message);
                            if (callback != null) {
                                // A failed lookup still reports success with the unchanged list,
                                // so loadParticipants shows the list either way.
                                callback.onSuccess(members);
                            }
                        }
                    });
        }
    }

    @Override
    public void reInvite(SessionRoster member) {
        if (member == null) {
            Log.w(TAG, "reInvite(), <roster> cannot be null!");
            return;
        }

        String email = member.getEmail();
        String rosterId = member.getRosterId();
        String uniqueId = member.getUniqueId();
        String mobileNumber = member.getPhoneNumber();
        List<String> emailList = new ArrayList<>();
        List<String> rosterList = new ArrayList<>();
        List<String> uniqueList = new ArrayList<>();
        List<String> mobileNumList = new ArrayList<>();
        List<String> teamIdList = new ArrayList<>();

        // Only the first non-empty identifier is used, in this order: email, phone, unique ID,
        // roster ID. A member with both an email and a phone number is invited by email alone.
        if (!member.isTeam()) {
            if (!StringUtils.isEmpty(email)) {
                emailList.add(email);
            } else if (!StringUtils.isEmpty(mobileNumber)) {
                mobileNumList.add(mobileNumber);
            } else if (!StringUtils.isEmpty(uniqueId)) {
                uniqueList.add(uniqueId);
            } else if (!StringUtils.isEmpty(rosterId)) {
                rosterList.add(rosterId);
            }
        } else {
            // Add to team id if team is set
            UserTeam teamRoster = member.getTeam();
            if (teamRoster != null && !StringUtils.isEmpty(teamRoster.getTeamId())) {
                teamIdList.add(teamRoster.getTeamId());
            }
        }
        // True when a non-team member has no identifiers at all, or a team member has no team or
        // an empty team ID.
        if (emailList.size() <= 0 && rosterList.size() <= 0 && teamIdList.size() <= 0
                && uniqueList.size() <= 0 && mobileNumList.size() <= 0) {
            Log.w(TAG, "reInvite(), invalid parameters!");
            return;
        }

        // At this point exactly one list holds exactly one entry, so a single identifier reaches
        // invite.
        MeetManager.getInstance().invite(mobileNumList, emailList, rosterList, uniqueList, teamIdList, null, null,
                new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (view != null) {
                            view.onInviteSent();
                        }
                    }

                    @Override
                    public void onError(SessionError error) {
                        // Failure is only logged; the view gets no message.
                        Log.e(TAG, "invite(), errorCode={}, message={}", error.getErrorCode(), error.getMessage());
                    }
                });
    }

    @Override
    public List<BoardUser> getTeams() {
        // Returns the live list, not a copy.
        return teams;
    }

    @Override
    public void onMembersLoaded(List<BoardUser> members) {
        // Appends without clearing, so the list keeps whatever subscribeTeams already added.
        this.teams.addAll(members);
    }

    @Override
    public void onMembersUpdated(List<BoardUser> members) {
    }

    @Override
    public void onMembersRemovedData(List<BoardUser> members) {
        // Matching uses BoardUser equality, so only entries equal to the removed ones are dropped.
        this.teams.removeAll(members);
    }

    @Subscribe
    public void onAudioEvent(EventBusUtils.ObjectEvent event) {
        switch (event.getType()) {
            case 1797: // audio list updated
                // Unchecked cast; the event data must be a list of audio statuses for this type.
                List<AudioSession.AudioStatus> audios = (List<AudioSession.AudioStatus>) event.getData();
                // View is read once into a local so the null check and the call use the same
                // reference even if detachView runs in between.
                ParticipantView current = view;

                if (current != null) {
                    current.updateAudioList(audios);
                }
                break;
            case 1802: // participant list updated
                List<Participant> participants = (List<Participant>) event.getData();
                current = view;

                if (current != null) {
                    current.updateParticipantList(participants);
                }
                break;
            default:
                // Do nothing.
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusUtils.SessionEvent event) {
        switch (event.getType()) {
            case 1034: // participants changed
                ParticipantView current = view;
                if (current != null) {
                    current.refreshList();
                }
                break;
            // Handled like 1034: the view refreshes the whole list.
            case 1028:
                current = view;
                if (current != null) {
                    current.refreshList();
                }
                break;
            case 1025: // participant joined
                current = view;
                if (current != null) {
                    // The event's session field carries the participant that joined; the same
                    // field is used for updated and left events below.
                    current.onParticipantJoined(event.session);
                }
                break;
            case 1026: // participant updated
                current = view;
                if (current != null) {
                    current.onParticipantUpdated(event.session);
                }
                break;
            case 1027: // participant left
                current = view;
                if (current != null) {
                    current.onParticipantLeft(event.session);
                }
                break;
            default:
                // Do nothing.
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusUtils.TwoValueEvent event) {
        switch (event.getType()) {
            case 267: // hand raise state changed
                ParticipantView current = view;
                if (current != null) {
                    // The first value must be a non-null Boolean, because it is unboxed for
                    // setHandRaised.
                    current.setHandRaised((Boolean) event.first);
                }
                break;
            default:
                // Do nothing.
        }
    }
}
