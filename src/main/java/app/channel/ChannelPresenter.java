/*
 * Opens a one-to-one conversation with a contact for an attached ChannelView and reports the
 * outcome through onChannelReady or onError. If a relation with the contact already exists, media
 * type 0 reuses or joins the native conversation, and any other type reuses a matching social
 * conversation or creates one. Without a relation, the relation or connection is created first.
 * start must run before the other calls, because it builds the interactors and registers the ACL
 * listener, and destroy undoes both. Every async result checks view for null, since detachView can
 * clear it while requests are still running.
 */
package app.channel;

import android.text.TextUtils;
import livechat.MepClientDelegate;
import com.belrazo.util.Log;
import common.ResourceUtils;
import app.workspace.AclManager;
import app.workspace.MepCoreManager;
import app.core.InteractorFactory;
import app.interactor.BinderInteractor;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.ChatMessage;
import app.interactor.CommentService;
import app.interactor.FeedLoaderImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;
import java.util.List;
import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;
import app.mvp.Presenter;
import core.AppContext;
import app.res.StringRes;
import app.util2.BinderUtil;

public class ChannelPresenter implements Presenter<ChannelView, Void> {
    private static final String TAG = "ChannelContract";

    /**
     * Package-private so WelcomeMessageCallback can reach the view. It is null before attachView
     * and after detachView, so every callback must check it.
     */
    ChannelView view;
    /**
     * Set in start and cleared in destroy. Most flows check it and stop without any view callback
     * when it is null.
     */
    private UserRelationInteractorImpl channelService;
    /**
     * Set in start and never cleared. The two registration checks call it without a null check, so
     * they need start to have run.
     */
    private BinderInteractor memberService;

    /**
     * Added in start and removed in destroy. It turns each ACL change into onDataChanged on the
     * current view, if there is one.
     */
    AclManager.ChangeListener listener = new AclManager.ChangeListener() {
        @Override
        public void onChanged() {
            if(view != null) {
               view.onDataChanged();
            }
        }
    };

    /**
     * Looks up a relation by the user's id. With a relation, type 0 takes the native path and any
     * other type takes the social path. The message is only used on the native path with an
     * existing relation.
     */
    public void createChannelFromUser(final User userObject, final int mediaType, String message) {
        final String msg = message;
        Log.d(TAG, "createChannel(), userObject={}, type={}", userObject, mediaType);
        final BinderInfo userRelation = MepCoreManager.getInstance().getRelationManager().findRelation(
                userObject.getUserId());
        Log.d(TAG, "createChannel(),userRelation={}", userRelation);
        if (userRelation != null) {
            if (mediaType == 0) {
                createNativeChannel(msg, userRelation);
            } else {
                createSocialChannel(mediaType, userRelation);
            }
        } else {
            // With no relation yet, the server call creates the connection. The returned board id
            // is then loaded by fetchChannel, whatever the media type.
            createChannelOnServer(userObject.getFrom(), userObject.getEmail(),
                    userObject.getFirstName(), userObject.getLastName(), userObject.getPhoneNumber(),
                    userObject.getUserId(), mediaType, new ResultCallback<String>() {
                        @Override
                        public void onCompleted(String boardId) {
                            fetchChannel(boardId);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.onError(errorCode, message);
                            }
                        }
                    });
        }
    }

    /**
     * Handles a contact known only by its details, so no user id is passed on the server path.
     * Type 0 creates and confirms a relation locally and sends the message as a welcome. Other
     * types go through the server.
     */
    public void createChannel2(String email, String firstName, String lastName, String from, String phoneNumber, int mediaType, String msg) {
        Log.d(TAG, "createChannel(). firstName={}, lastName={}, type={}, msg={}", firstName, lastName, mediaType, msg);
        if (mediaType == 0) {
            // createChannelForUser uses channelService without its own check, so this guard
            // returns silently before start or after destroy.
            if(channelService == null) {
                return;
            }
            createChannelForUser(email, firstName, lastName, from, phoneNumber, msg);
        } else {
            createChannelOnServer(from, email, firstName, lastName, phoneNumber, null, mediaType, new ResultCallback<String>() {
                @Override
                public void onCompleted(String boardId) {
                    fetchChannel(boardId);
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * The view gets the member on success and null on any error. Because of this, a failed lookup
     * and a missing member look the same to the view.
     */
    public void checkEmailRegistered2(String email) {
        memberService.queryMemberByEmail(email, new ResultCallback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember groupMember) {
                Log.i(TAG, "checkEmailRegistered() onCompleted, bizGroupMember={}", groupMember);
                if (view != null) {
                    view.onRegistrationChecked(groupMember);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "checkEmailRegistered() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.onRegistrationChecked(null);
                }
            }
        });
    }

    public void checkPhoneNumberRegistered2(String phoneNumber) {
        memberService.queryMemberByPhoneNumber(phoneNumber, new ResultCallback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember groupMember) {
                Log.i(TAG, "checkPhoneNumberRegistered() onCompleted, bizGroupMember={}", groupMember);
                if (view != null) {
                    view.onRegistrationChecked(groupMember);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "checkPhoneNumberRegistered() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.onRegistrationChecked(null);
                }
            }
        });
    }

    public void attachView(ChannelView view) {
        // The view is assigned before loadInvitationMessage runs, so the invitation text reaches
        // the new view during attach.
        this.view = view;

        loadInvitationMessage();
    }


    @Override
    public void destroy() {
        // The interactor is reset before its reference is dropped. Any later flow sees null and
        // stops silently.
        if(channelService != null) {
            channelService.reset();
            channelService = null;
        }
        MepCoreManager.getInstance().getAclManager().removeChangeListener(listener);
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Each call builds new interactors and then registers the ACL listener, so destroy should pair
     * with every start.
     */
    public void start(Void params) {
        channelService = new UserRelationInteractorImpl();
        memberService = new BizGroupInteractorImpl();
        channelService.sendRequest(AppContext.getCurrent(), null);
        MepCoreManager.getInstance().getAclManager().addChangeListener(listener);
    }

    /**
     * Sends only when the group's welcome setting is on and the message is non-empty. The board is
     * built from its id alone. The send result is only logged and never reaches the view, so a
     * failed welcome does not stop the conversation from opening.
     */
    static void sendWelcomeMessage(String boardId, String message) {
        if(MepCoreManager.getInstance().getGroupManager().getSettings().isWelcomeMessageEnabled()) {
            CommentService commentService = new FeedLoaderImpl();
            Board board = new Board();
            board.setBoardId(boardId);
            commentService.load(board, null);
            commentService.setGeotagListener(MepClientDelegate.getGeotagListener());
            if (!TextUtils.isEmpty(message)) {
                commentService.sendText(message, null, null, null, null, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(TAG, "forwardTextMessage: success");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }
        } else {
            Log.d(TAG, "sendWelcomeMessage: welcome message disabled.");
        }
    }

    /**
     * Confirms an existing relation. The callback then sends the welcome and loads the board, or
     * forwards the error. Nothing happens if the presenter has been destroyed.
     */
    private void joinChannel(BinderInfo userRelation, String message) {
        if (channelService != null) {
            channelService.confirmRelation(userRelation, false, new WelcomeMessageCallback(this, message));
        }
    }

    /**
     * Asks for the relation user's existing binder. If one comes back, the welcome goes out and
     * the view is told at once. If the result is null or an error, it falls back to joinChannel,
     * which confirms the relation instead.
     */
    private void createNativeChannel(String message, BinderInfo userRelation) {
        Log.d(TAG, "createNativeChannel: ");
        final String msg = message;
        // Shared by the null-result path and the error path, so both fall back in the same way.
        final Runnable retry = () -> joinChannel(userRelation, message);
        MepCoreManager.getInstance().getConversationManager().queryBinder(
                userRelation.getUserId(), 1, new ResultCallback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder ub) {
                        if (ub != null) {
                            sendWelcomeMessage(ub.getBoardId(), msg);
                            if (view != null) {
                                view.onChannelReady(ub);
                            }
                        } else {
                            retry.run();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        retry.run();
                    }
                });
    }

    /**
     * Fetches the relation user's binders and reuses one whose type matches mediaType. It only
     * creates a new conversation on the server when findExistingChannel finds none. A failed query
     * goes straight to the view as an error.
     */
    private void createSocialChannel(int mediaType, BinderInfo userRelation) {
        Log.d(TAG, "createSocialChannel: ");
        BinderInfo record = userRelation;
        final int type = mediaType;

        MepCoreManager.getInstance().getConversationManager().queryBinders(
                userRelation.getUserId(), 6, new ResultCallback<List<UserBinder>>() {
                    @Override
                    public void onCompleted(List<UserBinder> userBinders) {
                        // Determine if a social channel is already created
                        UserBinder binder = findExistingChannel(userBinders, type, record);

                        Log.d(TAG, "createChannel(), relationBinder={}", binder);

                        if (binder == null) {
                            // Need to create a social binder
                            createChannelOnServer(record.getFrom(), record.getEmail(),
                                    record.getFirstName(), record.getLastName(),
                                    record.getPhoneNumber(), record.getUserId(), type, new ResultCallback<String>() {
                                        @Override
                                        public void onCompleted(String boardId) {
                                            fetchChannel(boardId);
                                        }

                                        @Override
                                        public void onError(int errorCode, String message) {
                                            if (view != null) {
                                                view.onError(errorCode, message);
                                            }
                                        }
                                    });
                        } else {
                            if (view != null) {
                                view.onChannelReady(binder);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.onError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Package-private so WelcomeMessageCallback can call it. Each call creates its own team
     * interactor and loads the board by id.
     */
    final void fetchChannel(String boardId) {
        InteractorFactory.getInstance().createTeamInteractor().loadBinder(boardId,
                new ResultCallback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder userBinder) {
                        if (view != null) {
                            view.onChannelReady(userBinder);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.onError(errorCode, message);
                        }
                    }
                }
        );
    }

    /**
     * When the presenter is not started or is already destroyed, cb is never called, so the caller
     * gets neither a result nor an error.
     */
    private void createChannelOnServer(final String from, final String email, final String firstName, final String lastName, final String phoneNumber, final String userId, int mediaType, ResultCallback<String> cb) {
        if (channelService != null) {
            // addSocialConnection sends its first argument as the email and its second as the name
            channelService.addSocialConnection(email, from, firstName, lastName, phoneNumber, userId, mediaType, cb);
        }
    }

    /**
     * Returns the first binder that is not ignored, has a peer, is a peer channel, is not
     * inactive, has a type equal to mediaType, and whose peer id equals the relation's user id.
     * For example, with mediaType 2 and relation user X, the list [ignored binder, active type-2
     * binder whose peer is X] yields the second binder. A null list or no match gives null.
     */
    private UserBinder findExistingChannel(List<UserBinder> userBinders, int mediaType, BinderInfo relation) {
        if (userBinders != null) {
            for (UserBinder binder : userBinders) {
                if (binder.isIgnored()) {
                    continue;
                }
                BoardUser buser = BinderUtil.getPeer(binder);
                if (buser != null && BinderUtil.isPeerChannel(binder) && !binder.isInactive()) {
                    if (binder.getType() == mediaType) {
                        // Make sure the peer user is the related user
                        if (TextUtils.equals(buser.getUserId(), relation.getUserId())) {
                            return binder;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Takes the value of the first user tag keyed "invitation_message". A missing tag, an empty
     * value, or a null tag list falls back to the default string resource, so the view always gets
     * a message while it is attached.
     */
    void loadInvitationMessage() {
        String msg = null;
        List<ChatMessage> list = MyProfileInteractorImpl.getInstance().getUserTags();
        if (list != null) {
            for (ChatMessage cu : list) {
                if ("invitation_message".equals(cu.getKey())) {
                    msg = cu.getValue();
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(msg)) {
            msg = ResourceUtils.getString(StringRes.default_invitation_message);
        }
        if (view != null) {
            view.showInvitationMessage(msg);
        }
    }

    private void createChannelForUser(String email, final String firstName, final String lastName, final String from, final String phoneNumber, final String message) {
        // Creates the relation from the raw contact details, then confirms it in the nested
        // callback.
        channelService.createRelation(email, firstName, lastName, from, "", phoneNumber, null, new ResultCallback<BinderInfo>() {
            @Override
            public void onCompleted(BinderInfo br) {
                // A null relation, or a presenter destroyed meanwhile, ends the flow silently, with
                // no view callback.
                if (br == null || channelService == null) {
                    return;
                }

                // On success the welcome is sent before the board is fetched, which is the same
                // order WelcomeMessageCallback uses.
                channelService.confirmRelation(br, false, new ResultCallback<String>() {
                    @Override
                    public void onCompleted(String boardId) {
                        sendWelcomeMessage(boardId, message);
                        fetchChannel(boardId);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.onError(errorCode, message);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onError(errorCode, message);
                }
            }
        });
    }
}
