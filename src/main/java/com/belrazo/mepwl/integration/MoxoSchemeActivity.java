/*
 * An entry activity for shared content and for links in the app scheme or https, plus static
 * helpers that start sign-in, signup, transaction and fragment screens from the top activity.
 * onCreate and onNewIntent run handleIntent, which routes on the intent action and decides whether
 * to finish at once. The share path may first ask for storage permission through
 * PermissionResultHandler and StreamLoader, which come back to handleSendAction. The logged-in
 * share path returns through onActivityResult under request code 9, the same code handleSendAction
 * passes to ShareHandler.
 */
package com.belrazo.mepwl.integration;

import account.auth.SupportFragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.res.AppRegistry;
import app.res.MepClientInternal;

import com.talmelor.central.auth.AuthConstants;
import com.talmelor.central.auth.OAuthEvent;
import com.talmelor.central.auth.OAuthParams;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.account.MepAccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.SetNewPasswordActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import app.call.util.IntentHelper;
import app.call.util.SessionUtils;

import java.util.ArrayList;
import java.util.List;

import app.invalidlink.InvalidLinkFragment;

import app.model2.AccountEntity;
import app.model2.GroupMember;
import app.model2.OrgConfig;

import app.util2.ActivityAction;
import app.util2.ActivityWatcher;
import app.util2.AppManager;

import app.login.SignupData;

import app.activity.ActivityStack;
import core.AppContext;
import app.protocol.Response;
import app.protocol.ResponseData;
import notification.NotificationPermission;
import parcel.ParcelUtil;
import app.account.AccountProvider;
import bus.EventDispatcher;
import meet.MeetLinkBuilder;
import meet.PendingTask;
import permission.PermissionHelper;
import app.interactor.Callback2;
import share.ShareHandler;

public class MoxoSchemeActivity extends AppCompatActivity {
    /**
     * Built while the activity object is constructed. onRequestPermissionsResult feeds its results
     * back, and it calls the listener given to request.
     */
    private PermissionHelper<AppCompatActivity> permissionHelper = PermissionHelper.create(this, true);

    /**
     * Like the other navigate helpers, this returns without doing anything when no activity is on
     * the stack. The link's host is used as the domain, so encodedUri must not be null.
     */
    static void navigateToOnBoarding(Uri encodedUri, OrgConfig orgConfig) {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }

        Intent intent = OnBoardingActivity.createLoginIntent(topActivity, encodedUri.getHost(), orgConfig, null, null, false);
        PendingTask task = new PendingTask(PendingTask.TYPE_LINK);
        task.setUri(encodedUri);
        intent.putExtra("pending_task", task);
        topActivity.startActivity(intent);
    }

    public static void navigateToLogin(String domain, OrgConfig orgConfig, Uri encodedUri, String name, String phone) {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }

        Log.i("MoxoSchemeActivity", "navigateToLogin: uri={}", encodedUri);
        Intent intent = OnBoardingActivity.createLoginIntent(topActivity, domain, orgConfig, name, phone, false);
        // The pending link task is attached only when a URI is given; otherwise sign-in opens with
        // no follow-up.
        if (encodedUri != null) {
            PendingTask task = new PendingTask(PendingTask.TYPE_LINK);
            task.setUri(encodedUri);
            intent.putExtra("pending_task", task);
        }
        topActivity.startActivity(intent);
    }

    public static void navigateToLoginWithTask(String domain, OrgConfig orgConfig, String name, String phone, String text) {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }

        Intent intent = OnBoardingActivity.createLoginIntent(topActivity, domain, orgConfig, name, phone, false);
        // A pending task carrying the text is attached only for non-empty text.
        if (!TextUtils.isEmpty(text)) {
            PendingTask task = new PendingTask(PendingTask.TYPE_LINK);
            task.setText(text);
            intent.putExtra("pending_task", task);
        }
        topActivity.startActivity(intent);
    }

    static void navigateToSetNewPassword(String token, String email) {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }
        SetNewPasswordActivity.start(topActivity, token, email);
    }

    static void navigateToOnBoardingWithUri(String loginName, OrgConfig orgConfig, Uri uri) {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }

        // The login name is prefilled as the email and marked as an existing user; a pending link
        // task is added only for a non-null uri.
        SignupData data = new SignupData();
        data.setEmail(loginName);
        data.setNewUser(false);
        Intent intent = OnBoardingActivity.createSignupIntent(topActivity, orgConfig, data, null, uri != null ? new PendingTask(PendingTask.TYPE_LINK, uri) : null);
        topActivity.startActivity(intent);
    }

    /**
     * With isClearTask, CLEAR_TOP and CLEAR_TASK clear the task before this activity opens. An
     * Application context has no task of its own, so it also needs FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent createIntent(Context context, Uri uri, boolean isClearTask) {
        Intent intent = new Intent(context, MoxoSchemeActivity.class);
        if (isClearTask) {

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setData(uri);
        return intent;
    }

    private void handleLoginLink(Uri encodedUri) {
        IntentHelper.openUri(this, encodedUri);
    }

    private void startOnBoarding(Uri encodedUri) {
        Intent intent = OnBoardingActivity.createUriIntent(this, encodedUri);
        // an open sign-in screen takes the link (onNewIntent), its page on top handles it
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void handleIntent() {
        boolean needFinish = true;
        Intent intent = getIntent();
        // A do/while(false) block, so any check can break straight to the finish decision.
        do {
            if (intent == null) {
                break;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                // The activity stays open while the shared content is handled.
                needFinish = false;
                // Request storage permission first when streams are shared.
                List<Uri> pendingUris = new ArrayList<>();
                if (Intent.ACTION_SEND.equals(action)) {
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        pendingUris.add(uri);
                    }
                } else {
                    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (uris != null && !uris.isEmpty()) {
                        pendingUris.addAll(uris);
                    }
                }
                // The permission request happens only when at least one stream URI was found;
                // plain text shares go straight to handleSendAction.
                boolean needRequestStoragePerm = !pendingUris.isEmpty();
                Log.i("MoxoSchemeActivity", "handleIntent: needRequestStoragePerm={}", needRequestStoragePerm);
                if (needRequestStoragePerm && permissionHelper != null) {
                    // The handler keeps the collected URIs and the original intent, so the share
                    // can resume after the user answers.
                    permissionHelper.request(this, 20220, new PermissionResultHandler(this, pendingUris, intent));
                } else {
                    handleSendAction(intent);
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                Uri data = intent.getData();
                if (data == null) {
                    break;
                }
                // Scheme matching ignores case. The app scheme is handled here, and its result
                // decides whether to finish. Other schemes, and https links that isSupportedLink
                // rejects, fall through and the activity finishes.
                String scheme = data.getScheme();
                if (MepClientInternal.getAppScheme().equalsIgnoreCase(scheme)) {
                    needFinish = handleMoxoScheme(data);
                } else if ("https".equalsIgnoreCase(scheme) && isSupportedLink(data)) {
                    // Handle https links rather than the app scheme.
                    needFinish = false; // stays while the link is handled: LinkOpener closes it
                    // The link is opened in whichever activity the watcher reports next, not here.
                    ActivityWatcher.getInstance().registerAction(new ActivityAction() {
                        @Override
                        public void onActivity(Activity activity) {
                            LinkOpener.openInActivity(activity, data);
                        }
                    });
                    checkAndRequestPermission();
                }
            }
        } while (false);

        if (needFinish) {
            finish();
        }
    }

    private boolean handleMoxoScheme(Uri encodedUri) {
        Log.d("MoxoSchemeActivity", "handleMoxoScheme(), encodedUri={}", encodedUri);
        // The whole URI string is decoded and parsed again, so query parameters inside an encoded
        // link can be read from decodeUri.
        Uri decodeUri = Uri.parse(Uri.decode(encodedUri.toString()));
        // The action parameter is compared ignoring case. An unknown or missing action returns
        // true, so the caller finishes.
        String action = decodeUri.getQueryParameter("action");
        if ("login".equalsIgnoreCase(action)) {
            // In the M0 case, a logged-in user or an open add-account screen opens the decoded
            // link directly. Every other case sends the still-encoded link to onboarding.
            if (MeetLinkBuilder.isM0Case()) {
                if (AppRegistry.isLoggedIn()) {
                    handleLoginLink(decodeUri);
                    return true;
                } else {
                    Activity activity = AppManager.getInstance().getTopActivity();
                    if (activity instanceof AddAccountActivity) {
                        handleLoginLink(decodeUri);
                        return true;
                    } else if (activity instanceof OnBoardingActivity) {
                        // if already started, force set the new uri.
                        startOnBoarding(encodedUri);
                        return true;
                    } else {
                        Activity onboardingActivity = AppManager.getInstance().findActivity(OnBoardingActivity.class);
                        if (onboardingActivity != null) {
                            // if already started, force set the new uri.
                            startOnBoarding(encodedUri);
                            return true;
                        }
                        // the app was closed: the sign-in screen starts with the link
                        startOnBoarding(encodedUri);
                        return true;
                    }
                }
            } else {
                if (AppRegistry.isLoggedIn()) {
                    // The session is checked first. Either callback starts onboarding and finishes
                    // the activity, and this branch then reaches the final return false, so
                    // handleIntent does not finish before the callback runs.
                    AppRegistry.ensureSession(new Callback2<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            startOnBoarding(encodedUri);
                            finish();
                        }

                        @Override
                        public void onFailure(int code, String error) {
                            startOnBoarding(encodedUri);
                            finish();
                        }
                    });
                } else {
                    startOnBoarding(encodedUri);
                    return true;
                }
            }
        } else if ("register".equalsIgnoreCase(action)) {
            // Registration links open onboarding with the decoded URI and no clear-top flags.
            Intent intent = OnBoardingActivity.createUriIntent(this, decodeUri);
            startActivity(intent);
            return true;
        } else if ("google_calendar".equalsIgnoreCase(action)) {
            Log.d("MoxoSchemeActivity", "handleMoxoScheme: log in with google calendar");
            String success = decodeUri.getQueryParameter("success");
            // Only the exact string "true" counts as success. The result parameter is parsed as a
            // Response, and its token fields become an OAuthEvent for the bus; the fourth argument
            // is passed as an empty string.
            if ("true".equals(success)) {
                String result = decodeUri.getQueryParameter("result");
                Log.d("MoxoSchemeActivity", "handleMoxoScheme: result={}", result);

                if (!TextUtils.isEmpty(result)) {
                    Response response = new Response(result);
                    if (response.isSuccess() && response.getData() != null) {
                        ResponseData data = response.getData();
                        OAuthParams params = new OAuthParams(AuthConstants.GOOGLE_PROVIDER, data.getValue(AuthConstants.ACCESS_TOKEN), data.getValue(AuthConstants.REFRESH_TOKEN),
                                data.getValue(AuthConstants.EXPIRES_IN), "", data.getValue(AuthConstants.SCOPE));
                        OAuthEvent oAuthEvent = new OAuthEvent(params);
                        EventDispatcher.getInstance().post(oAuthEvent);
                        return true;
                    }
                }
            }
        } else if ("outlook_calendar".equalsIgnoreCase(action)) {
            Log.d("MoxoSchemeActivity", "handleMoxoScheme: log in with outlook calendar");
            String success = decodeUri.getQueryParameter("success");
            // This mirrors the Google branch with the Outlook provider. A result that is missing
            // or not a success reaches return false.
            if ("true".equals(success)) {
                String result = decodeUri.getQueryParameter("result");
                Log.d("MoxoSchemeActivity", "handleMoxoScheme: result={}", result);

                if (!TextUtils.isEmpty(result)) {
                    Response response = new Response(result);
                    if (response.isSuccess() && response.getData() != null) {
                        ResponseData data = response.getData();
                        OAuthParams params = new OAuthParams(AuthConstants.OUTLOOK_PROVIDER, data.getValue(AuthConstants.ACCESS_TOKEN), data.getValue(AuthConstants.REFRESH_TOKEN),
                                data.getValue(AuthConstants.EXPIRES_IN), "", data.getValue(AuthConstants.SCOPE));
                        OAuthEvent oAuthEvent = new OAuthEvent(params);
                        EventDispatcher.getInstance().post(oAuthEvent);
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
        // Reached by the logged-in login path outside M0 and by calendar results that were not
        // used; the caller then does not finish the activity.
        return false;
    }

    static void navigateToSignup(String email, OrgConfig orgConfig, String inviteToken, GroupMember member, String inviteCode, Uri uri) {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }

        SignupData data = new SignupData();
        data.setEmail(email);
        // Marks the user as invited and carries both the invite token and the code to signup.
        data.setSignupType(SignupData.TYPE_INVITED_USER);
        data.setInviteToken(inviteToken);
        data.setInviteCode(inviteCode);
        Intent intent = OnBoardingActivity.createSignupIntent(topActivity, orgConfig, data, member, uri != null ? new PendingTask(PendingTask.TYPE_LINK, uri) : null);
        topActivity.startActivity(intent);
    }

    static void navigateToTransaction(String binderId, String transactionId) {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }
        Log.i("MoxoSchemeActivity", "navigateToTransaction: transactionId={}", transactionId);
        topActivity.startActivity(TransactionDetailActivity.createIntent(topActivity, binderId, transactionId));
    }

    /**
     * Logged-in users without the notification permission are sent to settings. Signed-out users
     * get the system prompt only when it can still be requested.
     */
    private void checkAndRequestPermission() {
        if (AppRegistry.isLoggedIn()) {
            if (!NotificationPermission.isGranted(this)) {
                NotificationPermission.openSettings(this);
            }
        } else {
            if (NotificationPermission.canRequest(this)) {
                NotificationPermission.request(this);
            }
        }
    }

    /**
     * Non-private, because PermissionResultHandler and StreamLoader call it after the permission
     * and copy steps.
     */
    final void handleSendAction(Intent intent) {
        Log.d("MoxoSchemeActivity", "handleSendAction()");
        PendingTask task = new PendingTask(PendingTask.TYPE_SHARE);
        task.setIntent(intent);
        // Logged in: ShareHandler runs on the main looper after a 100 ms delay. The activity is
        // not finished here; onActivityResult finishes it when request code 9 returns.
        if (AppRegistry.isLoggedIn()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShareHandler.handleShare(MoxoSchemeActivity.this, 9, intent);
                }
            }, 100);
        } else if (MeetLinkBuilder.isM0Case()) {
            Log.d("MoxoSchemeActivity", "handleSendAction: not linked in M0 case");
            // M0 without a logged-in session: no stored account leads to the login page with the
            // share task. An account with a user id puts that id into this activity's own intent
            // before the session timeout check.
            if (!MepAccountManager.hasAccount(AccountProvider.getInstance().getContext())) {
                showLoginPage(task);
            } else {
                Intent activityIntent = getIntent();
                boolean needSendToOnBoardingPage = false;
                if (activityIntent != null) {
                    AccountEntity account = MepAccountManager.getInstance().getAccount(AccountProvider.getInstance().getContext());
                    if (account == null || TextUtils.isEmpty(account.getUserId())) {
                        needSendToOnBoardingPage = true;
                    } else {
                        Log.d("MoxoSchemeActivity", "handleSendAction: valid account");
                        activityIntent.putExtra("user_id", account.getUserId());
                    }
                }
                Log.d("MoxoSchemeActivity", "handleSendAction: success={}", !needSendToOnBoardingPage);
                if (!needSendToOnBoardingPage) {
                    SessionUtils.forceCheckSessionTimeout(activityIntent);
                } else {
                    // not valid account found.
                    showLoginPage(task);
                }
            }
            // Every M0 and signed-out path finishes this activity once the next screen has been
            // started.
            finish();
        } else {
            showLoginPage(task);
            finish();
        }
    }

    private void showLoginPage(PendingTask task) {
        Log.d("MoxoSchemeActivity", "showLoginPage: ");
        Intent intent = OnBoardingActivity.createPendingTaskIntent(this, task);
        startActivity(intent);
    }

    /**
     * M0 checks whether an activity can take the link; otherwise the link is checked by itself.
     * Either check failing returns false.
     */
    private boolean isSupportedLink(Uri encodedUri) {
        boolean result = true;
        if (MeetLinkBuilder.isM0Case()) {
            if (!MeetLinkBuilder.canHandleWithActivity(this, encodedUri)) {
                result = false;
            }
        } else {
            if (!MeetLinkBuilder.canHandleLink(encodedUri)) {
                result = false;
            }
        }
        return result;
    }

    public static void showErrorDialog(String errorMessage, DialogInterface.OnClickListener onClickListener) {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }
        String message;
        if (MeetLinkBuilder.isM0Case()) {
            // In the M0 case the server error text is put into the quantity-1 plural string;
            // otherwise a fixed message is used. Both buttons share the same listener.
            message = AppContext.getQuantityText(R.plurals.Upgrade_Server_Dialog_Content, 1, errorMessage);
        } else {
            message = AppContext.getText(R.string.dialog_invite_server_error_msg);
        }
        String title = AppContext.getText(R.string.dialog_invite_fail_retitle);
        String ok = AppContext.getText(R.string.Done);
        String cancel = AppContext.getText(R.string.Cancel);
        AndroidUtils.showDialogWithOptions(topActivity, title, message, ok, onClickListener, cancel, onClickListener, false);
    }

    static void navigateToOpenLink(Uri encodedUri, OrgConfig orgConfig, boolean isBranded) {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }
        PendingTask task = new PendingTask(PendingTask.TYPE_LINK);
        task.setUri(encodedUri);
        // The link's host is used as the domain, and the isBranded flag is passed through to
        // startWithDomain.
        IntentHelper.startWithDomain(topActivity, encodedUri.getHost(), orgConfig, null, null, task, isBranded);
    }

    public static void navigateToTaskWithString(String domain, OrgConfig orgConfig, String name, String phone, String text, boolean isInternal) {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }
        PendingTask task = new PendingTask(PendingTask.TYPE_LINK);
        task.setText(text);
        IntentHelper.startWithDomain(topActivity, domain, orgConfig, name, phone, task, isInternal);
    }

    public static void navigateToAddAccount(String domain, OrgConfig orgConfig, String name, String phone, boolean isInternal, Uri uri) {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }

        Log.i("MoxoSchemeActivity", "navigateToAddAccount: uri={}", uri);
        // The task is built and passed on even when uri is null.
        PendingTask task = new PendingTask(PendingTask.TYPE_LINK);
        task.setUri(uri);
        IntentHelper.startWithDomain(topActivity, domain, orgConfig, name, phone, task, isInternal);
    }

    static void openSupportFragment() {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }
        Navigator.navigateToFragmentFullscreen(topActivity, SupportFragment.class, null);
    }

    static void openInvalidLinkFragment() {
        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }
        Navigator.navigateToFragmentFullscreen(topActivity, InvalidLinkFragment.class, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 9, the code handleSendAction passes to ShareHandler, is handled. A
        // cancelled result, a missing result or a missing binder still finishes the activity.
        if (requestCode != 9) {
            return;
        }
        do {
            if (resultCode != RESULT_OK) {
                break;
            }
            if (data == null) {
                break;
            }
            String text = data.getStringExtra("extra_open_in_share_text");
            UserBinderVO binderVO = ParcelUtil.unwrap(data.getParcelableExtra("extra_open_in_binder"));
            if (binderVO == null) {
                break;
            }
            // Opens the chosen binder's chat with the shared text from the result.
            Intent intent = OpenChat.ChatActivity.createShareTextIntent(this, binderVO, text);
            startActivity(intent);
        } while (false);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_activity_moxoscheme);
        // The SDK is reset before any intent is handled.
        MepClientInternal.resetSdk();
        // Handle the intent once onCreate has returned.
        new Handler().post(() -> handleIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProgressHelper.dismiss(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because handleIntent reads getIntent; without it the old intent
        // would be handled again.
        setIntent(intent);

        handleIntent();
    }


    @Override
    protected void onPause() { // close transitioning animation
        super.onPause();
        // Passing 0 for both animations turns off the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.handleResult(requestCode, permissions, grantResults);
        }
    }
}
