/*
 * Ringing screen for an incoming meet or call. It reads a UserBinderVO from the launching intent,
 * binds it to a new CallPresenter2, and answers the base call activity's questions about contact,
 * call id and whether the call can be accepted. Accepting goes through acceptCall, which may first
 * ask to leave an existing meet and run MeetManager.prepare via JoinAfterPrepareListener, and then
 * reaches onJoinClicked. onJoinClicked hands the join to a cached RingController or join callback
 * when one is registered; otherwise it starts a call or joins the meet itself. The binder is
 * rebuilt on every new intent, and RingingCallHolder is given the same binder.
 */
package com.belrazo.binder.ui.meet.ring;

import parcel.ParcelUtil;

import app.call.util.AppHelper;
import app.call.util.MeetUtil;
import app.call2.BaseCallActivity;
import app.call2.CallPresenter2;
import call.RingingCallHolder;
import core.AppContext;
import app.core.ObjectCache;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.Callback;
import app.meet.MeetInfo;
import app.meet.RingController;
import app.model2.BoardUser;
import app.model2.UserBinder;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.util2.BinderNavigator;
import app.res.AppRegistry;
import app.workspace.ConversationManager;
import com.belrazo.mepsdk.account.AccountManager;
import app.res.FeatureFlags;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.List;

public class MeetRingActivity extends BaseCallActivity {

    /**
     * Set from the intent in initMeetObject. It is null when the intent carried no UserBinderVO,
     * and most queries below then return false or null.
     */
    private UserBinder userBinder;

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is stored before it is re-read, so initMeetObject sees the replacement
        // rather than the original launch intent. The presenter is rebuilt for the new binder and
        // attached only after the base class handles the intent.
        super.setIntent(intent);
        initMeetObject(); // init meet object
        initMeetBoard(); // init meet user board model
        super.onNewIntent(intent);
        presenter.attachView(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The binder and presenter are set up before super.onCreate runs, and the view is attached
        // to the presenter only after it.
        initMeetObject(); // init meet object
        initMeetBoard(); // init meet user board model
        super.onCreate(savedInstanceState);
        presenter.attachView(this);
    }

    /**
     * Unwraps the parcelled UserBinderVO and converts it into the binder field. When the VO is
     * missing, it returns before updating RingingCallHolder. When the intent is null, it only logs
     * and still passes the current binder, which may be an earlier one or null, to the holder.
     */
    private void initMeetObject() {
        if (getIntent() != null) {
            UserBinderVO userBinderVO = ParcelUtil.unwrap(getIntent().getParcelableExtra("UserBinderVO"));
            if (userBinderVO == null) {
                Log.e("MeetRingActivity", "createMeetObj: UserBinderVO is null!");
                return;
            }

            userBinder = userBinderVO.toUserBinder();
        } else {
            Log.e("MeetRingActivity", "createMeetObj: invalid intent!");
        }

        RingingCallHolder.getInstance().setUserBinder(userBinder);
    }

    private void initMeetBoard() {

        // Without a binder there is nothing to ring for, so the screen closes and no presenter is
        // created here.
        if (userBinder == null) {
            Log.d("MeetRingActivity", "meet userBoard is null");
            finish();
            return;
        }

        presenter = new CallPresenter2();

        presenter.bindMeet(userBinder);
    }

    @Override
    protected boolean isGroupCall() {
        return false;
    }

    /**
     * Returns true when the call flag is off, or when the binder has more than two members. For
     * example, a flagged binder with 3 members counts as a meet, and one with 2 members does not.
     */
    @Override
    protected boolean isMeetCall() {
        if (userBinder == null) {
            return false;
        }

        if (!userBinder.isCallFlagOn()) {
            return true;
        }

        if (userBinder.getTotalMembers() > 2) {
            return true;
        }

        return false;
    }

    @Override
    protected void sendMenuAction(String action, boolean action1) {
        presenter.accept(action, action1);
    }

    @Override
    protected BoardUser getContact() {
        if (userBinder != null) {
            return userBinder.getHost();
        }
        return null;
    }

    @Override
    protected void acceptCall(View toFromView) {

        if (userBinder == null) {
            return;
        }

        // When a meet is already in progress, joining waits for the user's confirmation, and
        // onSwitchAccountChoice handles the answer.
        if (MeetManager.hasMeet()) {
            // check if to change account, show confirm dialog
            Log.i("MeetRingActivity", "safeSwitchAccount: meet existing");
            AppHelper.showConfirmDialog(this, (dialog, which) -> onSwitchAccountChoice(toFromView, dialog, which));
            return;
        }

        onJoinClicked(toFromView);
    }

    @Override
    protected boolean canAcceptCall() {
        if (userBinder == null) {
            return false;
        }

        if (!userBinder.isCallFlagOn() || !MyProfileInteractorImpl.getInstance().getOrganization().isSsoEnabled()) {
            return true;
        }

        List<BoardUser> members = userBinder.getParticipants();
        if (members == null || members.size() != 2) {
            return false;
        }

        for (BoardUser u : members) {
            if (u.isSignedInUser()) {
                continue;
            }

            if (AppRegistry.getInstance().getRelationManager().getBoard(u.getDisplayName()) != null) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void loadOneOneChatState(ResultCallback<Boolean> callback) {
        if (userBinder == null || !userBinder.isCallFlagOn()) {
            if (callback != null) {
                callback.onSuccess(false);
            }
            return;
        }

        List<BoardUser> members = userBinder.getParticipants();
        BoardUser user = null;
        if (members != null && members.size() == 2) {
            for (BoardUser u : members) {
                if (u.isSignedInUser()) {
                    continue;
                }

                user = u;
                break;
            }
        }

        if (user == null) {
            if (callback != null) {
                callback.onSuccess(false);
            }
            return;
        }

        AppRegistry.getInstance().getConversationManager().fetchSharedBoard(user.getDisplayName(), ConversationManager.getNotificationLevel(user), new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                // This parameter shadows the field: it is the fetched shared board, not the
                // ringing binder.
                if (userBinder != null) {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(false);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onSuccess(false);
                }
            }
        });
    }

    @Override
    protected String getCallId() {
        return userBinder != null ? userBinder.getMeetSessionKey() : null;
    }

    @Override
    protected String getUserName() {
        return userBinder != null ? userBinder.getDisplayName() : null;
    }

    /**
     * Declining only dismisses through the presenter. This method neither finishes the activity nor touches
     * the binder.
     */
    @Override
    protected void declineCall(View toFromView) {
        if (this.presenter != null) {
            this.presenter.dismiss(true);
        }
    }

    /**
     * A positive answer shows progress and prepares MeetManager, and JoinAfterPrepareListener then
     * calls onJoinClicked whether prepare succeeds or fails. Any other button closes the ringing
     * screen.
     */
    private void onSwitchAccountChoice(View toFromView, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ProgressHelper.show(this);
            MeetManager.getInstance().prepare(new JoinAfterPrepareListener(this, toFromView));
        } else {
            finish();
        }
    }

    /**
     * Picks the first available join path: a RingController cached as MeetRingController, then a
     * Callback cached as MeetJoinListener, then the activity's own handling. The two hand-off
     * paths and the startCall path finish the activity. The phone-in-use path finishes only when
     * its alert is dismissed, and the joinMeet path leaves the activity open.
     */
    final void onJoinClicked(View toFromView) {
        RingController controller = (RingController) ObjectCache.getInstance().get(null, "MeetRingController");
        if (controller != null) {
            // With a cached controller but no session holder, nothing happens and the screen stays
            // open; the join callback is not tried.
            if (controller.getSessionHolder() != null) {
                controller.getSessionHolder().join(toFromView, new MeetInfo(userBinder));
                super.finish();
            }

        } else {
            Callback callback = (Callback) ObjectCache.getInstance().get(null, "MeetJoinListener");
            if (callback != null) {
                Log.i("MeetRingActivity", "Click join button: notify callback");
                callback.onJoin(null, new MeetInfo(userBinder));
                super.finish();
            } else {
                // An expired session shows the session-expired dialog instead of joining. It uses
                // the intent's user_id extra, or the account manager's current user id when that
                // extra is empty.
                if (AppContext.getInstance().getSessionConfig() != null && AppContext.getInstance().getSessionConfig().isExpired()) {
                    Log.d("MeetRingActivity", "onAllPermissionsGranted: session timeout");
                    String userId = getIntent().getStringExtra("user_id");
                    showSessionExpiredDialog(this, TextUtils.isEmpty(userId) ? AccountManager.getInstance().getUserId() : userId);
                } else {
                    // The meet is shared to chat before the navigator check, so it is shared even
                    // when openBinderCallIfEligible takes over and this method returns.
                    MeetUtil.shareMeetToChat(userBinder);
                    if (BinderNavigator.openBinderCallIfEligible(userBinder, this)) {
                        return;
                    }
                    if (userBinder.isCallFlagOn()) {
                        // A system phone call blocks starting the call, and the screen stays until
                        // the alert is dismissed.
                        if (com.belrazo.binder.ui.util.AndroidUtils.isPhoneInUse(this)) {
                            Log.w("MeetRingActivity", "startOrJoinCall: in system phone call, cannot start/join call");
                            MXAlertDialog.show(AppContext.getContext(), AppContext.getString(StringRes.meet_in_phone_call), new MXAlertDialog.DismissListener() {
                                @Override
                                public void onDismiss() {
                                    finish();
                                }
                            });
                            return;
                        }

                        MeetManager.startCall(this, userBinder, null);
                        finish();
                    } else {
                        // Join options are set before joinMeet. The first option is always true
                        // here, and the second follows video support. A join error is only logged.
                        boolean enabled = FeatureFlags.isVideoSupported();
                        MeetManager.getInstance().setJoinOptions(true, enabled);
                        MepClientInternal.joinMeet(this, userBinder.getMeetSessionKey(), null, true, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e("MeetRingActivity", "joinMeet onError, errorCode={}, message={}", errorCode, errorMessage);
                            }
                        });
                    }
                }
            }
        }
    }
}
