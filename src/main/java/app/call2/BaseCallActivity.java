package app.call2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.common.Navigator;

import app.interactor.ResultCallback;
import app.model2.BinderInfo;
import app.model2.BoardUser;
import app.model2.UserBinder;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import core.AppContext;

/**
 * The ring screen of an incoming meeting or call: who calls, and buttons to accept or decline.
 * Accept goes to acceptCall when canAcceptCall allows it; decline calls declineCall and closes
 * the screen. The presenter, set by the subclass, fills the screen through CallView.
 */
public abstract class BaseCallActivity extends AppCompatActivity implements CallView {
    protected CallPresenter presenter;
    private TextView userNameView;
    private TextView topicView;

    /**
     * Opens the ring screen (Navigator activity 5) for that binder; accountId is the account the
     * ring came for.
     */
    public static Intent createCallIntent(Context context, String binderId, String accountId) {
        Intent intent = new Intent(context, Navigator.getActivityClass(5));
        intent.putExtra("binder_id", binderId);
        intent.putExtra("user_id", accountId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(LayoutRes.baseCallActivity);
        userNameView = findViewById(ViewIds2.call_user_name);
        topicView = findViewById(ViewIds2.call_topic);
        findViewById(ViewIds2.call_accept).setOnClickListener(this::onAcceptClicked);
        findViewById(ViewIds2.call_decline).setOnClickListener(this::onDeclineClicked);
        showCall();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showCall();
    }

    /**
     * Who calls (the host) and what: the meeting's name (getUserName) goes under the topic; the
     * presenter names the signed-in user the ring is for (setUserName).
     */
    private void showCall() {
        BoardUser host = getContact();
        ((TextView) findViewById(ViewIds2.call_host_name)).setText(
                host == null ? null : getString(StringRes.hostedBy, host.getDisplayName()));
        topicView.setText(getUserName());
    }

    private void onAcceptClicked(View view) {
        if (canAcceptCall()) {
            acceptCall(view);
        }
    }

    private void onDeclineClicked(View view) {
        declineCall(view);
        finish();
    }

    protected abstract boolean isGroupCall();

    protected abstract boolean isMeetCall();

    protected abstract void sendMenuAction(String action, boolean action1);

    protected abstract BoardUser getContact();

    protected abstract void acceptCall(View toFromView);

    protected abstract boolean canAcceptCall();

    protected abstract void loadOneOneChatState(ResultCallback<Boolean> callback);

    protected abstract String getCallId();

    protected abstract String getUserName();

    protected abstract void declineCall(View toFromView);

    /**
     * Tells the user the session of that account has expired, then closes the screen.
     */
    protected void showSessionExpiredDialog(Activity activity, String userId) {
        MXAlertDialog.show(activity, AppContext.getString(StringRes.session_expired), new MXAlertDialog.DismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
    }

    @Override
    public void dismiss() {
        finish();
    }

    @Override
    public void setUserName(String userName) {
        if (userNameView != null) {
            userNameView.setText(userName);
        }
    }

    @Override
    public void showMeet(UserBinder meet) {
        if (topicView != null && meet != null) {
            topicView.setText(meet.getMeetTopic());
        }
    }

    @Override
    public void showContact(BinderInfo contact) {
    }

    @Override
    public void onForwardSuccess() {
        finish();
    }

    @Override
    public void onUserJoined() {
        finish();
    }

    @Override
    public void onMeetEnded() {
        finish();
    }
}
