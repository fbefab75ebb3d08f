/*
 * Drives an incoming call screen. After bindMeet, it listens for session status and binder
 * deletions, and closes the view on a decline, on certain status codes, or when the bound binder
 * is removed. attachView starts a 30-second auto-close timer, and detachView and release cancel
 * it. accept posts an RSVP and then picks the first other participant with the matching access
 * type. For that participant it reuses an existing binder or a known contact, or creates a
 * conversation, and either opens it or forwards binderText into it. dismiss posts an RSVP without
 * forwarding anything, and every asynchronous callback checks view for null before touching it.
 */
package app.call2;

import android.os.Handler;
import android.text.TextUtils;

import app.call.util.MeetUtil;
import app.call.util.SessionUtils;
import core.AppContext;
import app.interactor.BinderController;
import app.interactor.BinderTransactionService;
import app.interactor.CommentService;
import app.interactor.ConversationListener;
import app.interactor.FeedLoaderImpl;
import app.interactor.ItemInteractor;
import app.interactor.MeetStatusInteractorImpl;
import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.interactor.UserMeetsInteractor;
import app.interactor.UserRelationInteractorImpl;
import app.interactor.VendorMeetRepository;
import app.model2.Board;
import app.model2.BinderInfo;
import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;
import app.util3.LocalBoardUtils;
import app.workspace.ConversationManager;
import app.workspace.MepCoreManager;

import com.belrazo.util.Log;

import app.interactor.Callback2;
import app.res.AppRegistry;
import livechat.MepClientDelegate;
import invite.InviteRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements the presenter contract and also serves as the session event callback and the binder
 * change listener that bindMeet registers; release unregisters both.
 */
public class CallPresenter2 implements CallPresenter, ConversationListener.ConversationCallback, BinderTransactionService.TransactionListener {
    private static final String TAG = "i";
    private BinderController statusTracker;
    /**
     * Session event source created in bindMeet; null before bindMeet and again after release.
     */
    private ConversationListener joiner;
    /**
     * Binder subscription created in bindMeet; its removals arrive in onTransactionsRemoved.
     */
    private BinderTransactionService ringer;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this presenter, which must have one. release sets it to null.
     */
    private Handler handler = new Handler();
    /**
     * Kept in a field so release can remove exactly the auto-dismiss callback that attachView
     * posted.
     */
    private Runnable dismissTask = null;
    /**
     * Null whenever no screen is attached; every callback checks it before use.
     */
    private CallView view;
    /**
     * The call on screen; set by bindMeet, read by accept and dismiss, and compared with equals in
     * onTransactionsRemoved.
     */
    private UserBinder meet;

    /**
     * Closes the view only for status codes 10, 20 and 30; any other value, for example 40, leaves
     * the screen open.
     */
    private void dismissForStatus(int status) {
        if (status == 10 || status == 20 || status == 30) {
            if (view != null) {
                view.dismiss();
            }
        }
    }

    /**
     * Delegates the decision to SessionUtils.canEditSession for the given contact.
     */
    @Override
    public boolean showsCompanyName(User contact) {
        return SessionUtils.canEditSession(contact);
    }

    /**
     * Target of dismissTask, which attachView schedules after 30 seconds.
     */
    private void dismissView() {
        if (view != null) {
            view.dismiss();
        }
    }

    /**
     * Posts binderText into the existing meet's board. Unlike the other forward paths, success
     * keeps the view open and reports onForwardSuccess, while failure closes it.
     */
    private void sendTextToBinder(UserBinder meet, String binderText) {
        MeetUtil.sendMeetInvitationToWorkspace(meet.getBoardId(), binderText, null, new Callback2<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.onForwardSuccess();
                }

            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }

    /**
     * Uses the channel id returned by confirmRelation as the target board for the text. Both success
     * and failure of the send dismiss the view.
     */
    private void createChannelAndForward(BinderInfo contact, String binderText) {
        ItemInteractor interactor = new UserRelationInteractorImpl();
        // sendRequest is called with a null second argument before confirmRelation on the same
        // interactor.
        interactor.sendRequest(AppContext.getCurrent(), null);
        interactor.confirmRelation(contact, false, new ResultCallback<String>() {
            @Override
            public void onSuccess(String chatID) {
                Log.i(TAG, "createBelrazoChannel: chatID={}", chatID);
                // An empty chat id ends the flow here without a send, so the view stays open.
                if (!TextUtils.isEmpty(chatID)) {
                    Board channel = new Board();
                    channel.setId(chatID);
                    CommentService feedLoader = new FeedLoaderImpl();
                    // The loader is initialized with the channel and given the app delegate before
                    // any message is sent through it.
                    feedLoader.initialize(channel, null);
                    feedLoader.setDelegate(AppRegistry.getDelegate());
                    feedLoader.sendTextMessage(binderText, null, null, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            Log.i(TAG, "forwardTextMessage: success");
                            if (view != null) {
                                view.dismiss();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                            if (view != null) {
                                view.dismiss();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createBelrazoChannel: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }

    /**
     * Reached from accept when neither a binder nor a contact was found. With shouldOpenDirectly,
     * a local board is created for the contact and opened. Otherwise, a conversation is started
     * with the contact and the current user, and binderText is sent into it.
     */
    private void forwardToContact(String binderText, boolean shouldOpenDirectly, User contact) {
        if (shouldOpenDirectly) {
            LocalBoardUtils.createLocalBoard2(contact, false, true, new ResultCallback<String>() {
                @Override
                public void onSuccess(String localBoardID) {
                    if (view != null) {
                        UserBinder binder = new UserBinder();
                        binder.setBoardId(localBoardID);
                        view.showMeet(binder);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        } else {
            InviteRequest addMeetRequest = new InviteRequest();
            String userId = contact.getUserId();
            String email = contact.getEmail();
            // The email takes precedence over the user id, so only one list is filled; a contact
            // with both ends up with emails set to its email and userIds left unset.
            if (!TextUtils.isEmpty(email)) {
                addMeetRequest.setEmails(new ArrayList<>());
                addMeetRequest.getEmails().add(email);
            } else if (!TextUtils.isEmpty(userId)) {
                addMeetRequest.setUserIds(new ArrayList<>());
                addMeetRequest.getUserIds().add(userId);
            }
            MyProfileInteractor userProfileModel = MyProfileInteractorImpl.getInstance();
            String myUserId = userProfileModel.getCurrentUser().getUserId();
            String myEmail = userProfileModel.getCurrentUser().getEmail();
            List<String> userIds = addMeetRequest.getUserIds();
            boolean isContainMe = false;
            // The current user is added to whichever list was filled, unless already present, so
            // the conversation includes both sides: userIds [u1] becomes [u1, myUserId], and
            // emails [contact email] becomes [contact email, myEmail].
            if (userIds != null && !userIds.isEmpty()) {
                for (String id : userIds) {
                    if (id.equals(myUserId)) {
                        isContainMe = true;
                        break;
                    }
                }
                if (!isContainMe) {
                    userIds.add(myUserId);
                }
            } else {
                List<String> emails = addMeetRequest.getEmails();
                for (String id : emails) {
                    if (id.equals(myEmail)) {
                        isContainMe = true;
                        break;
                    }
                }
                if (!isContainMe) {
                    emails.add(myEmail);
                }
            }
            UserBinderInteractorImpl binderInteractor = new UserBinderInteractorImpl();
            binderInteractor.startConversation2(addMeetRequest, false, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    // With an empty binderText nothing is sent and the view is left open;
                    // otherwise both outcomes of the send close it.
                    if (binderText != null && !TextUtils.isEmpty(binderText)) {
                        CommentService feedLoader = new FeedLoaderImpl();
                        Board channel = new Board();
                        channel.setId(binder.getBoardId());
                        feedLoader.initialize(channel, null);
                        feedLoader.setDelegate(AppRegistry.getDelegate());
                        feedLoader.sendTextMessage(binderText, null, null, null, null, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.i(TAG, "forwardTextMessage: success");
                                if (view != null) {
                                    view.dismiss();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                if (view != null) {
                                    view.dismiss();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Delegates the decision to SessionUtils.canManageSession for the given contact.
     */
    @Override
    public boolean showsUserInfo(User contact) {
        return SessionUtils.canManageSession(contact);
    }

    /**
     * Must run before accept or dismiss, which do nothing useful while meet is null. It
     * registers for session events and triggers an immediate refresh. It also subscribes to binder
     * changes so onBindersDeleted can close the screen. release() undoes both subscriptions.
     */
    @Override
    public void bindMeet(UserBinder meet) {
        this.meet = meet;
        this.joiner = new MeetStatusInteractorImpl();
        this.joiner.onEvent(meet.getMeetSessionKey(), this);
        joiner.onRefresh();
        this.ringer = new UserBinderInteractorImpl();
        this.ringer.setListener(this);
        this.ringer.subscribeBinders(false, null);
    }

    @Override
    public void onUserJoined() {
        Log.d(TAG, "onUserJoined: ");
        if (view != null) {
            view.onUserJoined();
        }
    }

    /**
     * Does nothing while meet is null. The forwarding steps run only after the RSVP update
     * succeeds; an RSVP failure closes the view.
     */
    @Override
    public void accept(String binderText, boolean shouldOpenDirectly) {
        VendorMeetRepository meetRepository = new UserMeetsInteractor();
        if (meet != null) {
            int rsvpStatus = meet.isCallFlagOn() ? 20 : 30;
            meetRepository.updateRsvp(meet.getBoardId(), rsvpStatus, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                    List<BoardUser> participants = meet.getParticipants();
                    // AtomicReference acts as a mutable holder that the lambda and callbacks can
                    // capture, since captured locals must be effectively final.
                    AtomicReference<BoardUser> participantRef = new AtomicReference<>();
                    // Takes the first participant who is not the current user and passes
                    // isAccessTypeThreeHundred; with none found the method returns and the view
                    // stays open.
                    for (BoardUser participant : participants) {
                        if (!participant.isMyself() && participant.isAccessTypeThreeHundred()) {
                            participantRef.set(participant);
                            break;
                        }
                    }
                    if (participantRef.get() == null) {
                        return;
                    }
                    AtomicReference<UserBinder> binderRef = new AtomicReference<>();
                    // Runs once the binder lookup finishes, on success or on error. The order is
                    // an existing binder first, then a known contact, then forwardToContact;
                    // shouldOpenDirectly chooses between opening the target and sending binderText
                    // to it.
                    Runnable runnable = () -> {
                        BoardUser participant = participantRef.get();
                        BinderInfo contact = null;
                        // The contact is looked up by email only when the participant's user type
                        // differs from the current user's. With equal types contact stays null, so
                        // without a binder the flow goes to forwardToContact.
                        if (MyProfileInteractorImpl.getInstance().getCurrentUser().getUserType() != participant.getUserType()) {
                            contact = MepCoreManager.getInstance().getRelationManager().findContact(participant.getEmail());
                        }
                        UserBinder binderObj = binderRef.get();
                        if (binderObj != null) {
                            if (shouldOpenDirectly) {
                                if (view != null) {
                                    view.showMeet(binderObj);
                                }
                            } else {
                                sendTextToBinder(binderObj, binderText);
                            }
                        } else if (contact != null) {
                            if (shouldOpenDirectly) {
                                if (view != null) {
                                    view.showContact(contact);
                                }
                            } else {
                                createChannelAndForward(contact, binderText);
                            }
                        } else {
                            forwardToContact(binderText, shouldOpenDirectly, participant);
                        }
                    };
                    BoardUser participant = participantRef.get();
                    // Both outcomes run the same runnable. Only success stores a binder, so an
                    // error falls through to the contact or new-conversation branches.
                    MepCoreManager.getInstance().getConversationManager().findBinder(participant.getEmail(), ConversationManager.getNotificationLevel((User) participantRef.get()), new ResultCallback<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder binder) {
                            binderRef.set(binder);
                            runnable.run();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            runnable.run();
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Loaded and changed binder lists are ignored; only removals, handled in
     * onTransactionsRemoved, affect the screen.
     */
    @Override
    public void onTransactionsLoaded(List<UserBinder> meets) {

    }

    @Override
    public void onTransactionsChanged(List<UserBinder> meets) {

    }

    /**
     * Closes the view once if any removed binder equals the bound meet; a null list or null
     * entries are skipped.
     */
    @Override
    public void onTransactionsRemoved(List<UserBinder> binders) {
        if (binders != null) {
            for (UserBinder binder : binders) {
                Log.i(TAG, "onUserBindersDeleted: binder={}, mMeetBinder={}", binder, meet);
                if (view != null && binder != null && binder.equals(meet)) {
                    view.dismiss();
                    break;
                }
            }
        }
    }

    /**
     * Returns SessionUtils.isHost() without looking at the bound meet.
     */
    @Override
    public boolean isConnected() {
        return SessionUtils.isHost();
    }

    @Override
    public void attachView(CallView view) {
        this.view = view;
        view.setUserName(MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName());
        // The method reference is stored so release can cancel this same Runnable.
        dismissTask = this::dismissView;
        // Dismiss the call screen automatically after 30 seconds.
        handler.postDelayed(dismissTask, 30000);
    }

    /**
     * Unsubscribes session events and binder changes and cancels the timer. handler becomes null
     * here, and detachView uses handler directly, so detachView must run before release.
     */
    @Override
    public void release() {
        if (joiner != null) {
            joiner.onClose();
            joiner = null;
        }
        if (ringer != null) {
            ringer.close();
            ringer = null;
        }
        if (handler != null) {
            handler.removeCallbacks(dismissTask);
            handler = null;
            dismissTask = null;
        }
        if (statusTracker != null) {
            statusTracker.cleanup();
            statusTracker = null;
        }
    }

    /**
     * Removes every pending callback and message on handler, including the auto-dismiss, so the
     * timer cannot fire while no view is attached.
     */
    @Override
    public void detachView() {
        this.view = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends the same RSVP values as accept: 20 with the call flag on, 30 otherwise. The
     * outcome is only logged. The view closes right away only when closeImmediately is true,
     * without waiting for the server.
     */
    @Override
    public void dismiss(boolean closeImmediately) {
        Log.d(TAG, "dismiss: closeImmediately={}", closeImmediately);
        VendorMeetRepository meetRepository = new UserMeetsInteractor();
        // A null meet only logs a warning, but the view can still close below when
        // closeImmediately is true.
        if (meet != null && meet.isCallFlagOn()) {
            Log.d(TAG, "dismiss: 1 on 1 call");
            meetRepository.updateRsvp(meet.getBoardId(), 20, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "dismiss: completed");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, message);
                }
            });
        } else if (meet != null) {
            Log.d(TAG, "dismiss: normal meet");
            meetRepository.updateRsvp(meet.getBoardId(), 30, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "dismiss: completed");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, message);
                }
            });
        } else {
            Log.w(TAG, "dismiss: invalid meet!");
        }
        if (view != null && closeImmediately) {
            view.dismiss();
        }
    }

    /**
     * A decline reported by the session closes the screen with no further checks.
     */
    @Override
    public void onUserDeclined() {
        Log.d(TAG, "onUserDeclined: ");
        if (view != null) {
            view.dismiss();
        }
    }

    /**
     * The end of the meet is passed to the view rather than dismissing it.
     */
    @Override
    public void onMeetEnded() {
        Log.d(TAG, "onMeetEnded: ");
        if (view != null) {
            view.onMeetEnded();
        }
    }

    /**
     * Only status 20 closes the view; any other status is just logged.
     */
    @Override
    public void onUserNotJoin(int status, long endTime) {
        Log.d(TAG, "onUserNotJoin: rsvpStatus={}", status);
        if (status == 20) {
            if (view != null) {
                view.dismiss();
            }
        }
    }

    /**
     * Passes newStatus to dismissForStatus, which closes the view for 10, 20 or 30.
     */
    @Override
    public void onError(int newStatus) {
        Log.d(TAG, "onRSVPStatusChanged: newStatus={}", newStatus);
        dismissForStatus(newStatus);
    }
}
