/*
 * Shows an incoming meeting ring for one account and turns the user's answer into RSVP updates,
 * chat messages or navigation. The constructor subscribes a DomainMeetSession to the meet key with
 * this object as its callback, and initialize starts it. The session's callbacks drive the
 * attached CallView, mostly by closing it. accept records an RSVP, then reaches the first other
 * active board member through an existing conversation, a contact channel or a new invitation.
 * dismiss records a status against the account. attachView arms a timeout on a Handler, which
 * detachView and release cancel.
 */
package com.belrazo.mepsdk.account;

import app.util3.LocalBoardUtils;
import app.call2.CallPresenter;
import app.call2.CallView;
import app.res.MepClientInternal;
import app.interactor.Callback2;
import core.AppContext;
import app.interactor.AccountLookup;
import app.interactor.ItemInteractor;
import app.interactor.CommentService;
import app.interactor.UserRelationInteractorImpl;
import app.interactor.ConversationListener;
import app.interactor.DomainMeetSession;
import app.interactor.FeedLoaderImpl;
import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResourceInteractor;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.interactor.UserMeetsInteractor;
import app.interactor.VendorMeetRepository;
import invite.InviteRequest;
import livechat.MepClientDelegate;
import app.call.util.MeetUtil;
import app.model2.AccountEntity;
import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Meet;
import app.model2.User;
import app.model2.UserBinder;
import app.util2.BinderNavigator;
import app.workspace.ConversationManager;
import app.workspace.MepCoreManager;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves two callers: the view calls the CallPresenter methods, and the ring tracker calls the
 * ConversationCallback methods. Both kinds of call reach the view only through the null-checked
 * view field.
 */
public class MultiMeetRingPresenterImpl implements CallPresenter, ConversationListener.ConversationCallback {

    private static final String TAG = "MultiMeetRingPresenter";

    /**
     * The account is resolved once, in the constructor, and may be null; every method that reads
     * it checks for null first.
     */
    private final String accountId;
    private final AccountEntity account;
    /**
     * Null before attachView and after detachView. Async results can land after the view is gone,
     * so each callback checks it before use.
     */
    private CallView view;
    /**
     * Must be non-null, because the constructor reads its meet key straight away.
     */
    private Meet meet;

    /**
     * Subscribed in the constructor, started in initialize, and stopped and nulled in release.
     * initialize must therefore run before release.
     */
    private ConversationListener ringTracker;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the timeout
     * runnable runs on that thread. A thread without a Looper cannot construct this presenter.
     */
    private Handler handler = new Handler();
    /**
     * Holds the timeout task so that release can remove exactly that callback.
     */
    private Runnable dismissRunnable = null;

    /**
     * Set only by onUserJoined and cleared by release. dismiss reads it to skip recording any status
     * for a flagged call that was joined elsewhere.
     */
    private boolean joinedFromAnotherDevice;

    /**
     * -1 means no progress update has arrived yet. onUserNotJoin only stores the first timestamp and
     * compares later ones against it.
     */
    private long rsvpUpdatedTime = -1;

    /**
     * Used only for the lookup in the constructor; dismiss creates and uses its own local
     * instance.
     */
    private ResourceInteractor accountManager;

    public MultiMeetRingPresenterImpl(String accountId, Meet meet) {
        this.accountId = accountId;
        this.meet = meet;

        ringTracker = new DomainMeetSession(accountId);
        // Subscribing only registers this object; events depend on the start call made in
        // initialize.
        ringTracker.subscribe(meet.getMeetKey(), this);

        accountManager = new AccountLookup();
        account = accountManager.getResourceByName(accountId);
        Log.d(TAG, "MultiMeetRingPresenterImpl: mSessionKey={}", meet.getMeetKey());
    }

    @Override
    public boolean showsUserInfo(User user) {
        // With a resolved account, the user's own entry is always shown, and other users are shown
        // when either display flag is set. Without an account the result is false.
        return account != null && (account.isDisplayIdShown() || account.getConfig().isUserInfoShown() || user.isMyself());
    }

    @Override
    public boolean showsCompanyName(User user) {
        // External users always get their company name when an account exists; otherwise either of
        // the two org-name flags decides.
        return account != null && (account.isCompanyNameShown() || user.isExternal() || account.getConfig().isOrgNameShown());
    }

    @Override
    public void attachView(CallView view) {
        // attachView must come before release, since release sets handler to null and postDelayed
        // would then fail.
        this.view = view;
        if (account != null) {
            view.setUserName(account.getUserName());
        }
        // Dismiss the ring view if nobody acts on it within 30 seconds
        dismissRunnable = () -> dismissView();
        // 30 * 1000 gives 30000 milliseconds.
        handler.postDelayed(dismissRunnable, 30 * 1000);
    }

    @Override
    public void accept(String statusText, boolean action) {
        // statusText is the message to forward. action selects between opening a conversation
        // (true) and sending the text without opening anything (false).
        VendorMeetRepository vendorMeetRepository = new UserMeetsInteractor();
        if (meet != null) {
            // The RSVP status sent is 20 when checkMxCallFlag is true and 30 otherwise. Only a
            // successful update goes on to contact anyone.
            vendorMeetRepository.updateRsvp(meet.getId(), meet.checkMxCallFlag()?20:30, new ResultCallback<Void>() {
                @Override
                public void onResult(Void response) {
                    List<BoardUser> boardUserList = meet.getBoard().getMembers();
                    final AtomicReference<BoardUser> toUserRef = new AtomicReference<>();
                    // Takes the first member in board order that is not the current user and is
                    // active. For members [me, B(inactive), C, D] the target is C.
                    for (final BoardUser user: boardUserList) {
                        if (user.isMyself()==false && user.isActive()) {
                            toUserRef.set(user);
                            break;
                        }
                    }

                    // With no eligible member, the method stops here and leaves the view open
                    // until the timeout or another callback closes it.
                    if (toUserRef.get() == null) {
                        return;
                    }

                    // binderRef is filled only when the lookup succeeds. notifyUser runs on both
                    // success and failure, so a failed lookup falls through to the contact or
                    // invite path.
                    final AtomicReference<UserBinder> binderRef = new AtomicReference<>();
                    final Runnable notifyUser = () -> {
                        BoardUser toUser = toUserRef.get();
                        BinderInfo contact = null;
                        UserBinder userBinder = null;
                        // The flag is true when the target's external flag matches the current
                        // user's organization. Only when they differ is a contact looked up by
                        // email.
                        final boolean isOneOnOne = toUser.isExternal() == MyProfileInteractorImpl.getInstance().getOrganization().isExternal();
                        if (!isOneOnOne) {
                            contact = MepCoreManager.getInstance().getRelationManager().getContact(toUser.getEmail());
                        }

                        userBinder = binderRef.get();

                        // Precedence is: an existing conversation first, then a contact, then a
                        // fresh invitation. So a contact is used only when the conversation lookup
                        // returned null or failed.
                        if (userBinder != null) {
                            if (action) {
                                if (view != null) {
                                    view.showMeet(userBinder);
                                }
                            } else {
                                forwardMeetMessage(userBinder, statusText);
                            }
                        } else if (contact != null) {
                            if (action) {
                                if (view != null) {
                                    view.showContact(contact);
                                }
                            } else {
                                forwardToNewChannel(contact, statusText);
                            }
                        } else {
                            sendInviteMessage(statusText, action, toUser);
                        }
                    };

                    // The notification level passed along is derived from the target member
                    // itself.
                    MepCoreManager.getInstance().getConversationManager().getUserBinder(toUserRef.get().getEmail(), ConversationManager.getNotificationLevel(toUserRef.get()), new ResultCallback<UserBinder>() {
                        @Override
                        public void onResult(UserBinder response) {
                            binderRef.set(response);
                            notifyUser.run();
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMessage) {
                            notifyUser.run();
                        }
                    });
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    // A failed RSVP update closes the ring view without contacting anyone.
                    Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null)
                        view.dismiss();
                }
            });
        }
    }

    /**
     * Confirms a relation with the contact, then sends the message into the chat id that comes
     * back. Every outcome that reaches the server closes the view.
     */
    private void forwardToNewChannel(final BinderInfo contact, final String message) {
        ItemInteractor contactManager = new UserRelationInteractorImpl();
        contactManager.sendRequest(AppContext.getContext(), null);
        contactManager.confirmRelation(contact, false, new ResultCallback<String>() {
            @Override
            public void onResult(String chatID) {
                Log.i(TAG, "createBelrazoChannel: chatID={}", chatID);
                // An empty chat id ends the flow here, without sending and without closing the
                // view.
                if (!TextUtils.isEmpty(chatID)) {
                    // The Board is built locally with only its id set, which is all the comment
                    // service is given to post into.
                    Board board = new Board();
                    board.setId(chatID);
                    CommentService commentService = new FeedLoaderImpl();
                    commentService.initialize(board, null);
                    commentService.setGeotagListener(MepClientDelegate.getGeotagListener());
                    commentService.sendText(message, null, null, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onResult(Void aVoid) {
                            Log.i(TAG, "forwardTextMessage: success");
                            if (view != null) {
                                view.dismiss();
                            }
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMessage) {
                            Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMessage);
                            if (view != null) {
                                view.dismiss();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                Log.e(TAG, "createBelrazoChannel: errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }

    /**
     * With action set, it creates a local board for the target and shows it. Without action, it
     * starts a conversation through an invite request and posts the message there.
     */
    private void sendInviteMessage(final String message, boolean action, final BoardUser toUser) {
         if (action) {
            LocalBoardUtils.createLocalBoard2(toUser, false, true, new ResultCallback<String>() {
                @Override
                public void onResult(String rsp) {
                    if (view != null) {
                        // The binder passed to the view carries only the new board id returned by
                        // createLocalBoard2.
                        UserBinder binder = new UserBinder();
                        binder.setBoardId(rsp);
                        view.showMeet(binder);
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
         } else {
            InviteRequest inviteRequest = new InviteRequest();
            String toUserID = toUser.getUserId();
            String toUserEmail = toUser.getEmail();
            // The email is preferred over the user id, so exactly one list is filled when either
            // value is non-empty.
            if (!TextUtils.isEmpty(toUserEmail)) {
                inviteRequest.setEmails(new ArrayList<>());
                inviteRequest.getEmails().add(toUserEmail);
            } else if (!TextUtils.isEmpty(toUserID)) {
                inviteRequest.setUserIds(new ArrayList<>());
                inviteRequest.getUserIds().add(toUserID);
            }

            MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
            String myId = myProfileInteractor.getOrganization().getUserId();
            String myEmail = myProfileInteractor.getOrganization().getEmail();

            // The current user is appended to whichever list holds the target, unless already
            // present. Example: target email b@x and own email a@x give emails [b@x, a@x]; if the
            // target email were a@x, the list would stay [a@x].
            List<String> ids = inviteRequest.getUserIds();
            if (ids == null || ids.isEmpty()) {
                List<String> emails = inviteRequest.getEmails();
                boolean email = false;
                for (String toUserMail : emails) {
                    if (toUserMail.equals(myEmail)) {
                        email = true;
                        break;
                    }
                }
                if (!email) {
                    emails.add(myEmail);
                }
            } else {
                boolean uid = false;
                for (String toUserid : ids) {
                    if (toUserid.equals(myId)) {
                        uid = true;
                        break;
                    }
                }
                if (!uid) {
                    ids.add(myId);
                }
            }

            UserBinderInteractorImpl binderInteractorImpl = new UserBinderInteractorImpl();
            binderInteractorImpl.startConversation2(inviteRequest, false, new ResultCallback<UserBinder>() {
                @Override
                public void onResult(UserBinder rsp) {
                    // When the message is null or empty, the conversation is still started but
                    // nothing is posted and the view is not closed here.
                    if (message != null && !TextUtils.isEmpty(message)) {
                        CommentService commentService = new FeedLoaderImpl();
                        Board board = new Board();
                        board.setId(rsp.getBoardId());
                        commentService.initialize(board, null);
                        commentService.setGeotagListener(MepClientDelegate.getGeotagListener());
                        commentService.sendText(message, null, null, null, null, new ResultCallback<Void>() {
                            @Override
                            public void onResult(Void aVoid) {
                                Log.i(TAG, "forwardTextMessage: success");
                                if (view != null) {
                                    view.dismiss();
                                }
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMessage) {
                                Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMessage);
                                if (view != null) {
                                    view.dismiss();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Sends the meeting invitation with the message into the target's existing workspace. Success
     * reports onForwardSuccess to the view instead of closing it, and failure closes it.
     */
    private void forwardMeetMessage(final UserBinder meetBinder, String message) {
        MeetUtil.sendMeetInvitationToWorkspace(meetBinder.getBoardId(), message, null, new Callback2<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.onForwardSuccess();
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }

    @Override
    public boolean isConnected() {
        // Reports only the account's display-id flag, which is what the log label names. It is
        // false when no account was found.
        boolean ret = (account != null && account.isDisplayIdShown());
        Log.d(TAG, "canShowDisplayID: ret={}", ret);
        return ret;
    }

    @Override
    public void release() {
        // Resets the joined flag and the progress timestamp, so a reused instance starts with no
        // memory of earlier events.
        joinedFromAnotherDevice = false;
        if (ringTracker != null) {
            ringTracker.stop();
            ringTracker = null;
        }

        if (handler != null) {
            // Only the stored timeout is removed here, unlike detachView, which clears every
            // message on the handler.
            handler.removeCallbacks(dismissRunnable);
            handler = null;
            dismissRunnable = null;
        }
        rsvpUpdatedTime = -1;
    }

    @Override
    public void initialize(UserBinder currentUserBinder) {
        // currentUserBinder is not used. Starting the tracker is what lets the session callbacks
        // begin.
        ringTracker.start();
        if (account != null) {
            Log.d(TAG, "initialize: read group data for account");
            // Asks the account to read its group data, with no callback for the result.
            account.readGroupData(null);
        }
    }

    /**
     * The target of the timeout posted in attachView.
     */
    private void dismissView() {
        if (view != null) {
            view.dismiss();
        }
    }

    @Override
    public void detachView() {
        view = null;
        if (handler != null) {
            // Passing null removes every pending callback and message on this handler, including
            // the timeout. The handler itself is kept, so a later attachView can arm it again.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Records a status only when an account is found. Flagged calls record 20 unless they were
     * joined on another device, and other calls record 30. The lookup is repeated here so that
     * whether the account is current reflects the moment of dismissal.
     */
    @Override
    public void dismiss(boolean isMuted) {
        boolean ucMeet = meet.checkMxCallFlag();
        Log.d(TAG, "dismiss: mIsUCMeet={}, closeImmediately={}, mIsJoinedFromAnotherDevice={}",
                ucMeet, isMuted, joinedFromAnotherDevice);

        // This local instance shadows the field, and the callbacks below use it.
        ResourceInteractor accountManager = new AccountLookup();
        AccountEntity manager = accountManager.getResourceByName(accountId);
        // Flagged and joined elsewhere fall through both branches, so nothing is recorded in that
        // case.
        if (ucMeet && !joinedFromAnotherDevice) {
            // For the current account, the meet binder is fetched and updated in place. For a
            // background account, the meet is fetched through that account's client and added.
            if (manager != null && manager.isCurrent()) {
                Log.d(TAG, "dismiss: current account");
                MeetManager.getInstance().retrieveMeetBinder(meet.getMeetKey(), true, new ResultCallback<UserBinder>() {
                    @Override
                    public void onResult(UserBinder rsp) {
                        if (rsp != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            accountManager.updateResource(accountId, rsp, 20, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        Log.e(TAG, "retrieveMeetBinder: errCode={}, errMsg={}", errorCode, errorMessage);
                    }
                });
            } else if (manager != null) {
                Log.d(TAG, "dismiss: background account");
                MeetManager.getInstance().retrieveMeet(manager.getClient(), meet.getMeetKey(), new ResultCallback<Meet>() {
                    @Override
                    public void onResult(Meet rsp) {
                        if (rsp != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            accountManager.addResource(accountId, rsp, 20, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        Log.e(TAG, "retrieveMeetBinder: errCode={}, errMsg={}", errorCode, errorMessage);
                    }
                });
            }
        } else if (!ucMeet) {
            if (manager != null && manager.isCurrent()) {
                Log.d(TAG, "dismiss: current account");
                MeetManager.getInstance().retrieveMeetBinder(meet.getMeetKey(), true, new ResultCallback<UserBinder>() {
                    @Override
                    public void onResult(UserBinder rsp) {
                        if (rsp != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            accountManager.updateResource(accountId, rsp, 30, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        Log.e(TAG, "dismiss: errCode={}, errMsg={}", errorCode, errorMessage);
                    }
                });
            } else if (manager != null) {
                Log.d(TAG, "dismiss: background account");
                MeetManager.getInstance().retrieveMeet(manager.getClient(), meet.getMeetKey(), new ResultCallback<Meet>() {
                    @Override
                    public void onResult(Meet rsp) {
                        if (rsp != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            accountManager.addResource(accountId, rsp, 30, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        Log.e(TAG, "dismiss: errCode={}, errMsg={}", errorCode, errorMessage);
                    }
                });
            }
        }

        // Only a muted dismissal closes the view here; otherwise closing is left to the caller or
        // to later callbacks.
        if (view != null && isMuted)
            view.dismiss();
    }

    @Override
    public void onUserJoined() {
        Log.d(TAG, "onUserJoined: ");
        // Sets the flag that makes a later dismiss skip recording a status for flagged calls.
        joinedFromAnotherDevice = true;
        if (view != null) {
            view.onUserJoined();
        }
    }

    @Override
    public void onUserDeclined() {
        Log.d(TAG, "onUserDeclined: ");
        // A decline reported by the session closes the ring view.
        if (view != null) {
            view.dismiss();
        }
    }

    @Override
    public void onMeetEnded() {
        Log.d(TAG, "onMeetEnded: ");
        if (view != null) {
            view.onMeetEnded();
        }
    }

    @Override
    public void onUserNotJoin(int rsvpStatus, long rsvpUpdatedTime) {
        Log.i(TAG, "onUserNotJoin: rsvpStatus={}, mRsvpUpdatedTime={}, rsvpUpdatedTime={}", rsvpStatus, this.rsvpUpdatedTime, rsvpUpdatedTime);
        // Status 20 always closes the view. Other statuses close it only when a timestamp is
        // already stored and the new one differs, via onError. Trace: (30, t=100) stores 100; (30,
        // t=100) does nothing; (30, t=200) calls onError(30), which closes the view.
        if (rsvpStatus == 20) {
            if (view != null) {
                view.dismiss();
            }
        } else if (this.rsvpUpdatedTime != -1 && this.rsvpUpdatedTime != rsvpUpdatedTime) {
            onError(rsvpStatus);
        }
        // The timestamp is stored on every call, including after a status 20 closes the view.
        this.rsvpUpdatedTime = rsvpUpdatedTime;
    }

    @Override
    public void onError(int errorCode) {
        // The error code is treated as an RSVP status.
        Log.d(TAG, "onRSVPStatusChanged: newStatus={}", errorCode);
        dismissForRsvpStatus(errorCode);
    }

    private void dismissForRsvpStatus(int rsvpStatus) {
        // Only the values 10, 20 and 30 close the view; any other value is ignored.
        switch(rsvpStatus) {
            case 10:
            case 20:
            case 30:
                if (view != null) {
                    view.dismiss();
                }
                break;
        }
    }

    /**
     * meetID is only logged. The callback may be null, and it is never invoked when the navigator
     * opens the call itself.
     */
    static void acceptToJoinMeet(String meetID, final String meetKey, final Callback2<Void> callback) {
        Log.d(TAG, "acceptToJoinMeet: accountId={}, meetKey={}", meetID, meetKey);
        MeetManager.getInstance().retrieveMeetBinder(meetKey, true, new ResultCallback<UserBinder>() {
            @Override
            public void onResult(UserBinder binder) {
                // The retrieved binder is shared to chat before deciding how to join.
                MeetUtil.shareMeetToChat(binder);
                // A true result means the navigator handled the call, so joining by key is
                // skipped.
                if (BinderNavigator.openBinderCallIfEligible(binder, AppContext.getContext())) {
                    return;
                }

                // Joins by meet key alone, and success or failure is passed straight to the
                // callback.
                MepClientInternal.joinMeet(null, meetKey, null, true, new ResultCallback<Void>() {
                    @Override
                    public void onResult(Void rsp) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        if (callback != null) {
                            callback.onFailure(errCode, errMsg);
                        }
                    }
                });

            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                Log.e(TAG, "retrieveMeetBinder: errCode={}, errMsg={}", errorCode, errorMessage);
                if (callback != null) {
                    callback.onFailure(errorCode, errorMessage);
                }
            }
        });
    }
}
