/*
 * Starts an instant meeting with given contacts without a scheduling screen, acting as the view
 * for an InvitePresenter. start builds a helper with the default topic and calls submit, which
 * asks the presenter to start the call using the listener's options. The presenter then reports
 * back through the view callbacks to show progress or errors, or to launch the meeting or call
 * screen. The activity is kept for dialogs, toasts and progress display.
 */
package agenda;

import app.core.UserModel;

import call.CallComponent;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import app.res.StringRes;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import app.model2.User;

import app.interactor.MyProfileInteractorImpl;

import contact.ContactInfo;

import core.AppContext;

public class MeetSchedulerHelper implements MeetInviteView {
    private CallNowPresenter presenter;
    private CallComponent.ComponentListener componentListener;
    private Activity activity;
    private String name;

    private List<ContactInfo<?>> contacts;

    /**
     * A null topic becomes the default topic formatted with the current user's display name. The
     * presenter is created, initialized with null and attached here, so submit can run right after
     * construction.
     */
    public MeetSchedulerHelper(Activity activity, String topic, CallComponent.ComponentListener componentListener, List<ContactInfo<?>> contacts) {
        this.activity = activity;

        if (topic == null) {
            topic = AppContext.formatString(StringRes.default_meet_topic, MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName());
        }

        name = topic;
        this.componentListener = componentListener;
        this.contacts = contacts;

        presenter = new InvitePresenter();
        presenter.initialize(null);
        presenter.attachView(this);
    }

    public static void start(Activity activity, CallComponent.ComponentListener componentListener, List<ContactInfo<?>> contacts) {
        // Returns without starting anything when there is no activity.
        if (activity == null) {
            return;
        }

        MeetSchedulerHelper helper = new MeetSchedulerHelper(activity, null, componentListener, contacts);
        helper.submit();
    }

    @Override
    public void showMembers(List<ContactInfo<?>> currentMembers) {
    }

    /**
     * Show toast
     *
     * @param info pass string to this function
     */
    @Override
    public void showToast(String info) {
        Toast.makeText(activity, info, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onInviteSent() {
        // Registers the listener's callback and listener with MeetManager before the meeting
        // screen is launched.
        MeetManager.getInstance().setListeners(componentListener.callback, componentListener.listener);
        Navigator.launchMeet(AppContext.getContext(), null);

    }

    @Override
    public void clearView() {
        ProgressHelper.dismissAll(activity);
    }

    @Override
    public void showLoading2() {
        // Shows progress without a message, unlike showLoading and showStartingLoading.
        ProgressHelper.show(activity);
    }

    @Override
    public void hideLoading() {
        ProgressHelper.hide();
    }

    @Override
    public void onUserMeetReady(User user) {
        // Opens the call screen with the user wrapped in a UserModel under call_peer_user,
        // launched from the application context.
        Bundle arguments = new Bundle();
        arguments.putParcelable("call_peer_user", new UserModel(user));
        Navigator.launchCall(activity.getApplicationContext(), null, arguments);
    }

    /**
     * call presenter to meet
     */
    public void submit() {
        // Uses the topic fixed at construction together with the listener's options.
        presenter.startCall(name, componentListener.options, componentListener, contacts);
    }

    /**
     * show meet limit error
     */
    @Override
    public void showMeetLimitError() {
        final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
        dialog.setMessage(StringRes.meet_limit_exceeded);
        dialog.setPositiveButton(StringRes.ok, null);
        dialog.show();
    }

    @Override
    public void showLoading() {
        ProgressHelper.showWithMessage(activity, AppContext.getString(StringRes.loading));
    }

    @Override
    public void showStartingLoading() {
        ProgressHelper.showWithMessage(activity, AppContext.getString(StringRes.starting_meet));
    }
}
