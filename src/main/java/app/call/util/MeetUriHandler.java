/*
 * Recognizes meeting links, taken from the clipboard or passed in directly, and either asks the
 * user to confirm them in a dialog or hands them straight to a callback. A clipboard check is
 * posted as a delayed message on the singleton's handler; it runs ClipboardCheckTask, which posts
 * ClipboardReadTask, which calls processUri. processUri stores the accepted link, host and session
 * code and sets flags that callers read through isProcessing and isDialogShowing. The processing
 * flag is reset whenever the app goes to the background.
 */
package app.call.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;
import app.res.StringRes;

public class MeetUriHandler {
    static final String TAG = "u";

    public static boolean enabled;

    /**
     * NONE covers every link that is not https with an action of join or view and a non-empty
     * sessioncode.
     */
    public enum MeetUriType {
        NONE,
        JOIN_MEET,
        VIEW_MEET;
    }

    /**
     * Receives the accepted link together with its host and its sessioncode value.
     */
    public interface UriCallback {
        void onUriAccepted(Activity activity, Uri uri, String host, String code);
    }

    /**
     * The nested holder class makes Java create the instance on the first call to getInstance.
     */
    private static class InstanceHolder {
        public static final MeetUriHandler INSTANCE = new MeetUriHandler();
    }

    public static MeetUriHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private Uri pendingUri;

    private String pendingHost;

    private String pendingSessionCode;

    /**
     * processUri sets this for every non-null link, even one it rejects; it is reset only when the
     * app goes to the background.
     */
    private boolean processing = false;

    /**
     * Set when a link is accepted; cleared when the dialog is confirmed or dismissed, or after a
     * direct callback has run.
     */
    private boolean dialogShowing = false;

    /**
     * Created without a Looper, so it binds to the thread that first calls getInstance, and all
     * clipboard tasks run on that thread.
     */
    Handler handler = new Handler();

    private MeetUriHandler() {
        // The constructor runs once per process, so this listener is registered only once.
        Foreground.get().addListener(new Foreground.Listener() {
            @Override
            public void onBecameBackground() {
                Log.d(TAG, "onBecameBackground: ");
                processing = false;
            }

            @Override
            public void onBecameForeground() {
                Log.d(TAG, "onBecameForeground: ");
            }
        });
    }

    public static MeetUriType getUriType(Uri uri) {
        if (!isValidUri(uri)) {
            return MeetUriType.NONE;
        }
        String scheme = uri.getScheme();
        String action = uri.getQueryParameter("action");

        if ("https".equals(scheme)) {
            if ("join".equalsIgnoreCase(action)) {
                String code = uri.getQueryParameter("sessioncode");
                if (!TextUtils.isEmpty(code)) {
                    return MeetUriType.JOIN_MEET;
                }
            } else if ("view".equalsIgnoreCase(action)) {
                String code = uri.getQueryParameter("sessioncode");
                if (!TextUtils.isEmpty(code)) {
                    return MeetUriType.VIEW_MEET;
                }
            }
        }

        return MeetUriType.NONE;
    }

    public static boolean isValidUri(Uri uri) {
        // An opaque URI such as mailto:x fails here, and getQueryParameter would throw on it.
        if (uri == null || !uri.isHierarchical()) {
            return false;
        }
        return true;
    }

    /**
     * Confirm runs the callback and then clears dialogShowing; cancel has no handler of its own
     * and relies on the dismiss listener to clear the flag.
     */
    private void showJoinDialog(Activity activity, final Uri uri, final String host, final String code, final UriCallback callback) {
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(activity);
        dialogBuilder.setTitleText(StringRes.meetLinkDialogTitle).setMessageText(StringRes.meetLinkDialogMessage)
                .setPositiveButton(StringRes.meetLinkDialogConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onUriAccepted(activity, uri, host, code);
                        }
                        dialogShowing = false;
                    }
                })
                .setNegativeButton(StringRes.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });
        dialogBuilder.showDialog();
    }

    public Uri getUri() {
        return pendingUri;
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    public boolean isProcessing() {
        return processing;
    }

    /**
     * Always shows the confirmation dialog.
     */
    public void checkClipboard(Activity activity, UriCallback callback) {
        postCheckClipboard(activity, true, callback);
    }

    public void postCheckClipboard(Activity activity, boolean showDialog, UriCallback callback) {
        Log.d(TAG, "postCheckUriFromClipboard()");
        // A message with what == 256 marks a clipboard check that is still pending
        if (handler.hasMessages(256)) {
            Log.i(TAG, "CheckClipboard has been posted.");
            return;
        }

        // Message.obtain with a Runnable makes it the message callback, so the handler runs
        // ClipboardCheckTask after 100 ms, and the what value lets the check above detect it.
        final Message msg = Message.obtain(handler, new ClipboardCheckTask(this, activity, showDialog, callback));
        msg.what = 256;
        handler.sendMessageDelayed(msg, 100L);
    }

    /**
     * Returns true for a join or view link with a session code, whether or not the dialog or
     * callback has run by then.
     */
    public boolean processUri(Activity activity, Uri uri, boolean showDialog, final UriCallback callback) {
        if (uri == null) {
            Log.w(TAG, "process(), uri is empty");
            return false;
        }
        // This is set before validation, so a rejected link still marks the handler as processing.
        processing = true;

        MeetUriType uriType = getUriType(uri);
        if (MeetUriType.NONE == uriType) {
            return false;
        } else if (MeetUriType.JOIN_MEET == uriType || MeetUriType.VIEW_MEET == uriType) {
            final String sessionCode = uri.getQueryParameter("sessioncode");
            final String host = uri.getHost();
            if (TextUtils.isEmpty(sessionCode)) {
                return false;
            }
            pendingUri = uri;
            pendingHost = host;
            pendingSessionCode = sessionCode;
            dialogShowing = true;
            if (showDialog) {
                // While StateManager reports active, the dialog waits for its onReleased callback
                // instead of showing at once.
                if (StateManager.getInstance().isActive()) {
                    StateManager.getInstance().setCallback(new StateManager.Callback() {
                        @Override
                        public void onReleased() {
                            showJoinDialog(activity, uri, host, sessionCode, callback);
                        }
                    });
                } else {
                    showJoinDialog(activity, uri, host, sessionCode, callback);
                }
            } else {
                // With no callback given, dialogShowing stays true after this branch.
                if (callback != null) {
                    callback.onUriAccepted(activity, uri, host, sessionCode);
                    dialogShowing = false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Drops every pending message and callback on the handler, including a queued clipboard check
     * or a posted read task.
     */
    public void cancelPendingChecks() {
        handler.removeCallbacksAndMessages(null);
    }
}
