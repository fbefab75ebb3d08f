/*
 * Routes a portal https link opened in an activity. A two-segment meet path goes to the
 * meeting-link fragment. Any other link goes to a fixed list of handlers, and the first one whose
 * canHandle() is true handles it; when none does, the invalid-link path runs. One object listens
 * for every handler and for the join presenter, so each outcome ends in close(), an error dialog,
 * or a sign-in or sign-up screen carrying the link.
 */
package com.belrazo.mepwl.integration;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;

import app.call.util.GroupJoinLinkHandler;
import app.call.util.IntentHelper;
import app.groupjoin.JoinPresenterImpl;
import app.groupjoin.JoinView;
import app.interactor.Callback2;
import app.interactor.ResultCallback;
import app.link.LinkHandler;
import app.model2.Group2;
import app.model2.GroupMember;
import app.res.AppRegistry;
import app.res.MepClientInternal;
import meet.PendingTask;

/**
 * Opens an https link of a portal in an activity: the first link handler that knows the link's
 * kind handles it (group join, password reset, sign-in or registration, an object to view, the
 * portal's home); this opener shows the screens the handler asks for. A link no handler knows shows
 * the invalid-link page. The link's activity (MoxoSchemeActivity) stays while the link is handled
 * and closes once the handler reports the link handled, failed or invalid.
 */
public final class LinkOpener implements UriHandler.LoginCallback, LinkRouter.LoginCallback,
        GroupJoinLinkHandler.GroupJoinListener, HomeLinkHandler.HomeLinkListener, JoinView {
    private static final String TAG = "LinkOpener";

    private final Activity activity;
    private final Uri uri;

    private LinkOpener(Activity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    /**
     * Each call builds a new opener bound to one activity and one link; no state carries over
     * between links.
     */
    public static void openInActivity(Activity activity, Uri uri) {
        new LinkOpener(activity, uri).open();
    }

    private void open() {
        // a meeting's link (https://DOMAIN/meet/KEY, MeetLinkBuilder) joins that meeting
        java.util.List<String> path = uri.getPathSegments();
        // Needs exactly two segments, such as /meet/KEY; "/meet" alone or "/meet/KEY/x" falls
        // through to the handlers. A non-FragmentActivity also falls through.
        if (path.size() == 2 && meet.MeetLinkBuilder.getDefaultPath().equals(path.get(0))
                && activity instanceof androidx.fragment.app.FragmentActivity) {
            app.meetinglink.HandleMeetingLinkFragment.show(activity, uri, true, false);
            close();
            return;
        }
        // Order decides which handler wins when several could handle a link: group-join is asked
        // first and HomeLinkHandler last.
        List<LinkHandler> handlers = Arrays.asList(
                new GroupJoinLinkHandler(uri, this),
                new EmailTokenLinkHandler(uri, this),
                new IntegrationLinkHandler(uri, this),
                new UriHandler(uri, this),
                new HomeLinkHandler(uri, this));
        for (LinkHandler handler : handlers) {
            if (handler.canHandle()) {
                Log.d(TAG, "open: {} handles {}", handler.getClass().getSimpleName(), uri);
                // Only the first matching handler runs; its results come back through this
                // opener's listener methods, not as a return value.
                handler.handleLink(null);
                return;
            }
        }
        onLinkNotSupported();
    }

    /** The link is done with: its activity closes (another activity that opened a link stays). */
    private void close() {
        // Only the link's own MoxoSchemeActivity is finished; any other activity that opened the
        // link stays on screen.
        if (activity instanceof MoxoSchemeActivity) {
            activity.finish();
        }
    }

    // LinkListener

    @Override
    public void showProgress() {
        ProgressHelper.show(activity);
    }

    @Override
    public void hideProgress() {
        ProgressHelper.dismiss(activity);
    }

    /**
     * LinkRouter's loading calls map to the same ProgressHelper indicator as showProgress and
     * hideProgress.
     */
    @Override
    public void showLoading() {
        showProgress();
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void onLinkHandled() {
        hideProgress();
        close();
    }

    @Override
    public void onLinkFailed() {
        hideProgress();
        // The link's activity closes only when the dialog is answered, so it stays behind the
        // error until then.
        GroupJoinLinkHandler.showErrorDialog(activity, (dialog, which) -> close());
    }

    @Override
    public void onLinkInvalid() {
        hideProgress();
        // The invalid-link page is requested before the link's activity finishes.
        MoxoSchemeActivity.openInvalidLinkFragment();
        close();
    }

    // sign-in links

    @Override
    public void onLoginData(LoginData data) {
        // A missing data object or access token counts as an invalid link, not a failed one.
        if (data == null || data.getAccessToken() == null) {
            onLinkInvalid();
            return;
        }
        showProgress();
        MepClientInternal.loginWithToken(data.getAccessToken(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideProgress();
                // The main window opens before the link's activity closes.
                MepClientInternal.showMainWindow(activity);
                close();
            }

            @Override
            public void onError(int errorCode, String message) {
                onLinkFailed();
            }
        });
    }

    // home links

    @Override
    public void onSuccess() {
        // A home link while signed out goes to the sign-in screen with the link as a pending task,
        // not to the main window.
        if (!AppRegistry.isLoggedIn()) {
            onSignInRequired();
            return;
        }
        MepClientInternal.showMainWindow(activity);
        close();
    }

    // group-join links

    @Override
    public void onSignInRequired() {
        // The link's host is used as the portal domain, and the link travels as a TYPE_LINK
        // pending task; no biometric prompt is requested.
        IntentHelper.startWithDomain(activity, uri.getHost(), null, null, null, new PendingTask(PendingTask.TYPE_LINK, uri), false);
        close();
    }

    @Override
    public void showJoinConfirm(String host, String inviteToken, GroupMember groupMember) {
        // Confirming a group join requires a signed-in user; otherwise the sign-in path runs
        // instead.
        if (!AppRegistry.isLoggedIn()) {
            onSignInRequired();
            return;
        }
        final JoinPresenterImpl presenter = new JoinPresenterImpl(host, inviteToken, groupMember);
        presenter.attachView(this);
        // The positive button starts the join, and the presenter reports back through the JoinView
        // methods below; any other button closes the link.
        GroupJoinLinkHandler.showJoinDialog(activity, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                presenter.startJoin();
            } else {
                close();
            }
        });
    }

    @Override
    public void showNewUser(String host, Group2 group, String inviteToken) {
        // A null group passes a null summary to sign-up; the invite token and the link go along.
        MoxoSchemeActivity.navigateToSignup(null, group != null ? group.buildSummary() : null, inviteToken, null, null, uri);
        close();
    }

    // JoinView: the join runs without a page of its own

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void joinGroup(String domain, Group2 groupObject, String token) {
        // The presenter's join result leads to sign-up with the group's summary and the join
        // token.
        MoxoSchemeActivity.navigateToSignup(null, groupObject.buildSummary(), token, null, null, uri);
        close();
    }

    @Override
    public void showGroupJoin() {
    }

    @Override
    public void showMemberJoin(GroupMember member, String token) {
    }

    @Override
    public void showMemberLogin(String domain, String email, String phoneNumber, String qrToken, boolean popUpBiometricPrompt) {
        // The QR token rides on the link's pending task, so the sign-in screen gets it together
        // with the email or phone.
        PendingTask task = new PendingTask(PendingTask.TYPE_LINK, uri);
        task.setToken(qrToken);
        IntentHelper.startWithDomain(activity, domain, null, email, phoneNumber, task, popUpBiometricPrompt);
        close();
    }

    @Override
    public void showError(int errorCode) {
        // Every join error code leads to the same error dialog; the code itself is not used.
        onLinkFailed();
    }

    @Override
    public void onChatJoined(String binderId) {
        // Opens the joined chat at sequence 0 with no extra arguments; the link closes in
        // onCompleted and falls back to the error dialog on error.
        MepClientInternal.openChat(binderId, 0, null, new Callback2<Void>() {
            @Override
            public void onCompleted(Void result) {
                close();
            }

            @Override
            public void onError(int errorCode, String message) {
                onLinkFailed();
            }
        });
    }
}
