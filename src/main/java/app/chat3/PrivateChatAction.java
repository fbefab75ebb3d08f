/*
 * Opens a one-to-one chat with a user and reports the board or chat id through the inherited
 * Callback2<String>. execute first looks up an existing user binder for that user. Whether or not
 * the lookup succeeds, openChat then picks one route, in this order: reuse the found binder's
 * board, create a local chat when the LOCAL_CHAT flag is on, invite an external user as a relation
 * and confirm it into a channel, or start a new conversation from an invite request. Every route
 * ends in exactly one onSuccess or onFailure when callback is non-null, except createRelation
 * given a null user, which only logs.
 */
package app.chat3;

import android.text.TextUtils;

import core.AppContext;
import feature.FeatureToggles;
import app.interactor.CommentService;
import app.interactor.FeedLoaderImpl;
import app.interactor.ItemInteractor;
import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.interactor.UserRelationInteractorImpl;
import app.interactor.Callback2;
import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.User;
import app.model2.UserBinder;
import invite.InviteRequest;
import app.res.FeatureFlags;
import app.res.MepClientInternal;
import app.util3.LocalBoardUtils;
import app.workspace.ConversationManager;
import app.workspace.MepCoreManager;
import app.workspace.RelationManager;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import livechat.MepClientDelegate;

public class PrivateChatAction extends AsyncAction<User, Callback2<String>> {

    private static final String TAG = "CreatePrivateChat";
    /**
     * Set only by a successful lookup in execute; a failed lookup leaves it unchanged.
     */
    private UserBinder userBinder;
    private ItemInteractor itemInteractor;
    private RelationManager relationManager;


    /**
     * The relation interactor is built, and sendRequest is called on it once here, before any
     * execute. createRelation and createChannel reuse this same instance.
     */
    public PrivateChatAction(Callback2<String> listener) {
        super(listener);
        relationManager = MepCoreManager.getInstance().getRelationManager();
        itemInteractor = new UserRelationInteractorImpl();
        itemInteractor.sendRequest(AppContext.getSdkClient(), null);
    }

    @Override
    public void execute(User user) {
        // Both lookup callbacks run the same continuation. A lookup error is not reported and
        // simply falls through to creating a chat.
        Runnable runnable = () -> openChat(user);
        fetchUserDetails(user, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                userBinder = result;
                runnable.run();
            }

            @Override
            public void onError(int errorCode, String message) {
                runnable.run();
            }
        });
    }

    private void fetchUserDetails(User user, ResultCallback<UserBinder> listener) {
        // The lookup key is the user's id together with a notification level derived from the
        // user.
        MepCoreManager.getInstance().getConversationManager().findUserBinder(user.getUserId(), ConversationManager.getNotificationLevel(user), listener);
    }

    private void openChat(User user) {
        // The order of checks matters. An existing binder wins even when LOCAL_CHAT is on, and the
        // external-user relation route is reached only when that flag is off.
        if (userBinder != null) {
            if (callback != null) {
                callback.onSuccess(userBinder.getBoardId());
            }
        } else if (FeatureToggles.getInstance().isEnabled(FeatureFlags.LOCAL_CHAT)) {
            createLocalChat(user);
        } else if (user.isExternalUser()) { // an external user is first invited as a relation
            createRelation(user);
        } else {
            startPrivateChat(user, null);
        }
    }

    private void createLocalChat(User user) {
        // The session-timeout setting chooses between the two local board creators. Either way,
        // the board id or the error is passed straight to callback.
        if (MepClientInternal.isSessionTimeoutEnabled()) {
            Log.d(TAG, "createLocalChat: create direct conversation");
            LocalBoardUtils.createLocalBoard2(user, false, true, new ResultCallback<String>() {
                @Override
                public void onCompleted(String boardId) {
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onFailure(errorCode, message);
                    }
                }
            });
        } else {
            LocalBoardUtils.createBoard(user, new ResultCallback<String>() {
                @Override
                public void onCompleted(String boardId) {
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onFailure(errorCode, message);
                    }
                }
            });
        }
    }

    private void createRelation(User user) {
        // A null user returns after the warning without calling callback, so the caller gets no
        // result in this case.
        if (user == null) {
            Log.w(TAG, "createRelation: no peer user!");
            return;
        }
        if (itemInteractor != null) {
            // The relation is built from the user's first and last name, phone and email; the
            // three remaining arguments are null.
            itemInteractor.createRelation(user.getFirstName(), user.getLastName(), user.getPhoneNumber(), user.getEmail(), null, null, null, new ResultCallback<BinderInfo>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createRelation: errorCode={}, message={}", errorCode, message);
                    if (callback != null) {
                        callback.onFailure(errorCode, message);
                    }
                }

                @Override
                public void onCompleted(BinderInfo businessCard) {
                    Log.i(TAG, "createRelation: success");
                    // Success chains into createChannel. The caller's onSuccess therefore carries
                    // the chat id from confirmRelation, not anything from this step.
                    createChannel(businessCard);
                }
            });
        }
    }

    private void createChannel(BinderInfo businessCard) {
        if (itemInteractor != null) {
            itemInteractor.confirmRelation(businessCard, false, new ResultCallback<String>() {
                @Override
                public void onCompleted(String chatID) {
                    Log.i(TAG, "createAcmeChannel: chatID={}", chatID);
                    if (callback != null) {
                        callback.onSuccess(chatID);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createAcmeChannel: errorCode={}, message={}", errorCode, message);
                    if (callback != null) {
                        callback.onFailure(errorCode, message);
                    }
                }
            });
        }
    }


    /**
     * userId takes priority over email: a user with both ends up only in the id list, and the
     * email list stays unset.
     */
    private void startPrivateChat(User user, final String text) {
        final InviteRequest request = new InviteRequest();

        String email = user.getEmail();
        String userId = user.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            request.setUserIds(new ArrayList<>());
            request.getUserIds().add(userId);
        } else if (!TextUtils.isEmpty(email)) {
            request.setEmails(new ArrayList<>());
            request.getEmails().add(email);
        }

        MyProfileInteractor profileInteractor = MyProfileInteractorImpl.getInstance();
        String myEmail = profileInteractor.getCurrentUser().getEmail();
        String myUserID = profileInteractor.getCurrentUser().getUserId();
        List<String> emails = request.getEmails();
        // Email route example: a peer a@x with the current user b@x gives [a@x, b@x], a size of 2,
        // and the conversation proceeds. If the peer's email equals the current user's, nothing is
        // added, the size stays 1, and callback gets code 500 with a null message.
        if (emails != null && !emails.isEmpty()) {
            boolean exist = false;
            for (String e : emails) {
                if (e.equals(myEmail)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                emails.add(myEmail);
            }
            if (emails.size() <= 1) {
                Log.e(TAG, "Error startPrivateChat emails is less than one");
                if (callback != null) {
                    callback.onFailure(500, null);
                }
                return;
            }
        } else {
            // Id route example: a peer u1 with the current user u2 gives [u1, u2]. A peer whose id
            // is the current user's leaves one entry and fails with code 500.
            List<String> ids = request.getUserIds();
            boolean exist = false;
            for (String id : ids) {
                if (id.equals(myUserID)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                ids.add(myUserID);
            }
            if (ids.size() <= 1) {
                Log.e(TAG, "Error startPrivateChat user ids is less than one");
                if (callback != null) {
                    callback.onFailure(500, null);
                }
                return;
            }
        }

        // The request now holds both participants. The resulting binder's board id is what the
        // caller receives.
        new UserBinderInteractorImpl().startConversation2(request, false, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                // forward the optional text into the new conversation
                if (text != null && !TextUtils.isEmpty((text.trim()))) {
                    CommentService commentService = new FeedLoaderImpl();
                    Board board = new Board();
                    board.setId(userBinder.getBoardId());
                    commentService.initialize(board, null);
                    commentService.setGeotagListener(MepClientDelegate.getGeotagListener());

                    commentService.sendText(text.trim(), null, null, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            Log.i(TAG, "forwardTextMessage: success");
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                        }
                    });
                }

                // Success is reported whether or not a text was forwarded, and a failed text send
                // is only logged.
                if (callback != null) {
                    callback.onSuccess(userBinder.getBoardId());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onFailure(errorCode, message);
                }
            }
        });
    }
}
