/*
 * Decides how the current user may enter a meeting found by session code. From the loaded binder
 * it reads whether the user is host, owner or invited, the waiting-room settings and password
 * protection. It then returns the binder, sends the user to the waiting room, or rejects an
 * admin's wrong password. A query that fails with code 60040 instead creates a waiting user for
 * the session code and continues through CreateWaitingUserCallback to checkMeetingSecurity.
 */
package app.res;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.workspace.MepCoreManager;

import app.call.util.MeetUtil;

import app.callbacks.WaitingRoomAudience;

import app.model2.SessionRoster;
import app.model2.UserBinder;

import app.interactor.BinderRepository;
import app.interactor.Callback;
import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;

import app.core.InteractorFactory;

/**
 * queryMeetingWithSessionCode 的内部回调
 */
final class QueryMeetingCallback implements Callback<UserBinder> {
    /**
     * These fields are package-private so CreateWaitingUserCallback can resume with the same
     * caller, context, session code and password.
     */
    final ResultCallback callback;
    final Context context;
    final String password;
    final String sessionCode;

    QueryMeetingCallback(ResultCallback callback, Context context, String password, String sessionCode) {
        this.callback = callback;
        this.context = context;
        this.password = password;
        this.sessionCode = sessionCode;
    }

    @Override
    public void onCompleted(UserBinder binder) {
        // The roster entry found by MeetUtil.findHost decides isHost. With no entry, the user is
        // treated as not the host.
        SessionRoster user = MeetUtil.findHost(binder.getInnerBoard().getRosters());
        boolean isHost = user != null && user.isHost();
        boolean isTeamMember = binder.isBinderOwner();
        boolean isInvited = MeetUtil.isCurrentUserParticipant(binder);
        boolean waitingEnabled = binder.isWaitingListEnabled();
        int audience = binder.getWaitingRoomAudience();
        boolean passwordNeeded = binder.isPasswordProtected();

        Log.d("MEPClientInternal", "queryMeetingWithSessionCode() onCompleted, isHost={}, isBinderOwner={}, invited={}, isWaitingListEnabled={}, waitingRoomAudience={}, isPasswordProtected={}", Boolean.valueOf(isHost), Boolean.valueOf(isTeamMember), Boolean.valueOf(isInvited), Boolean.valueOf(waitingEnabled), Integer.valueOf(audience), Boolean.valueOf(passwordNeeded));

        // Invited users wait only when the waiting room is on for all audiences. For example, an
        // invited user with waiting enabled and an audience other than WAITING_ROOM_AUDIENCE_ALL
        // gets the binder straight back.
        if (isInvited) {
            if (waitingEnabled && audience == WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.getValue()) {
                // Hosts and binder owners skip the waiting room.
                if (!isHost && !isTeamMember) {
                    // The inner callback only forwards enterWaitingRoom's result, so the caller
                    // sees the binder that the waiting-room flow returns.
                    MepClientInternal.enterWaitingRoom(context, binder, new Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder b) {
                            if (callback != null) {
                                callback.onCompleted(b);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            if (callback != null) {
                                callback.onError(errorCode, errorMsg);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onCompleted(binder);
                }
            }
        } else {
            // For uninvited users, an enabled waiting room applies whatever its audience, and it
            // is checked before password protection.
            if (waitingEnabled) {
                if (!isHost && !isTeamMember) {
                    MepClientInternal.enterWaitingRoom(context, binder, new Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder b) {
                            if (callback != null) {
                                callback.onCompleted(b);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            if (callback != null) {
                                callback.onError(errorCode, errorMsg);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                }
            } else if (passwordNeeded) {
                // Only admins have the password checked here. Other users get the binder back
                // without a check.
                if (AppRegistry.isAdmin()) {
                    String customPassword = binder.getMeetPassword();
                    // The meet's own password is used when it is set. If it is empty, the current
                    // user's password is expected. For example, with an empty meet password and
                    // user password "abc", a supplied "abc" passes, while null or "abd" fails.
                    String expectedPassword = !TextUtils.isEmpty(customPassword) ? customPassword : MepCoreManager.getInstance().getGroupManager().getCurrentUser().getPassword();
                    if (TextUtils.isEmpty(password) || !TextUtils.equals(password, expectedPassword)) {
                        Log.e("MEPClientInternal", "Admin user password is incorrect");
                        if (callback != null) {
                            // Error 60030 is sent with an empty message, and nothing else happens.
                            callback.onError(60030, "");
                        }
                        return;
                    }
                }
                if (callback != null) {
                    callback.onCompleted(binder);
                }
            } else {
                if (callback != null) {
                    callback.onCompleted(binder);
                }
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("MEPClientInternal", "queryMeetingWithSessionCode: errorCode={}, errorMsg={}", Integer.valueOf(errorCode), errorMsg);
        // Code 60040 is not passed on. Instead, the name and email from the profile interactor
        // create a waiting user for the session code, using a new BinderRepository that
        // CreateWaitingUserCallback releases.
        if (errorCode == 60040) {
            String userName = MyProfileInteractorImpl.getInstance().getOrganization().getName();
            String userEmail = MyProfileInteractorImpl.getInstance().getOrganization().getEmail();
            BinderRepository repository = InteractorFactory.getInstance().createBinderInteractor();
            CreateWaitingUserCallback cb = new CreateWaitingUserCallback(this, repository);
            repository.createWaitingUser(sessionCode, userName, userEmail, cb);
        } else {
            if (callback != null) {
                callback.onError(errorCode, errorMsg);
            }
        }
    }
}
