/*
 * Recognizes group-join invite links and turns them into UI callbacks or join actions. Static
 * helpers build invite, QR-invite and remove-invite URLs on the configured server base URL, and
 * they test incoming URIs by path, action and token. On an instance, canHandle gates resolveLink.
 * resolveLink fetches the group for the link's host and hands off to MemberLookupCallback and then
 * InviteResultCallback, which drive the GroupJoinListener. acceptInvite is a separate flow: it
 * looks up the member by token and lets LinkResultCallback report through GroupJoinCallback.
 */
package app.call.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.util.Locale;

import app.workspace.MepCoreManager;
import core.AppContext;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.link.LinkHandler;
import meet.MeetLinkBuilder;
import app.model2.Group2;
import app.model2.GroupMember;
import app.interactor.BinderInteractor;
import app.interactor.BizGroupInteractorImpl;

public final class GroupJoinLinkHandler extends LinkHandler {
    /**
     * Shared log tag, also used by InviteResultCallback and LinkResultCallback.
     */
    static final String TAG = "k";
    /**
     * Receives the UI outcomes of resolveLink; the helper callbacks reach it through
     * handler.listener.
     */
    final GroupJoinListener listener;

    public interface GroupJoinListener extends LinkListener {
        void onSignInRequired();

        void showJoinConfirm(String host, String inviteToken, GroupMember groupMember);

        void showNewUser(String host, Group2 group, String inviteToken);
    }

    public interface GroupJoinCallback {
        void onAlreadyMember();

        void onError(int errorCode);

        void onLoading();

        void onLoadingDone();

        void onSuccess(String conversationId);
    }

    public GroupJoinLinkHandler(Uri uri, GroupJoinListener listener) {
        super(uri);
        this.listener = listener;
    }

    /**
     * The incognito form inserts a /universal path prefix and appends universal=true, and
     * isGroupJoinPath strips that prefix again, so both forms pass. Example: base B and token T
     * give B/groupjoin?action=invite&token=T.
     */
    public static String getInviteLink(String token, boolean incognito) {
        if (incognito) {
            return String.format(Locale.getDefault(), "%s/universal/groupjoin?action=invite&token=%s&universal=true", AppContext.getInstance().getConfig().getServer().getBaseUrl(), token);
        }
        return String.format(Locale.getDefault(), "%s/groupjoin?action=invite&token=%s", AppContext.getInstance().getConfig().getServer().getBaseUrl(), token);
    }

    /**
     * Same layout as getInviteLink but with action qr_invite, which isQrInvite and isJoinLink
     * recognize.
     */
    public static String getQrInviteLink(String token, boolean incognito) {
        if (incognito) {
            return String.format(Locale.getDefault(), "%s/universal/groupjoin?action=qr_invite&token=%s&universal=true", AppContext.getInstance().getConfig().getServer().getBaseUrl(), token);
        }
        return String.format(Locale.getDefault(), "%s/groupjoin?action=qr_invite&token=%s", AppContext.getInstance().getConfig().getServer().getBaseUrl(), token);
    }

    /**
     * Same layout with action rm_invite; when no member is found for such a link,
     * InviteResultCallback shows the new-user path.
     */
    public static String getRemoveInviteLink(String token, boolean incognito) {
        if (incognito) {
            return String.format(Locale.getDefault(), "%s/universal/groupjoin?action=rm_invite&token=%s&universal=true", AppContext.getInstance().getConfig().getServer().getBaseUrl(), token);
        }
        return String.format(Locale.getDefault(), "%s/groupjoin?action=rm_invite&token=%s", AppContext.getInstance().getConfig().getServer().getBaseUrl(), token);
    }

    /**
     * Hands the URI to the opener registered in MepClientInternal; if none is registered, nothing
     * happens.
     */
    public static void handleLink(Activity activity, Uri uri) {
        MepClientInternal.UriOpener uriOpener = MepClientInternal.getUriOpener();
        if (uriOpener != null) {
            uriOpener.onUri(activity, uri);
        }
    }

    /**
     * onLoading fires before the lookup starts, and LinkResultCallback later pairs it with
     * onLoadingDone. A null callback is allowed and is checked before each report.
     */
    public static void acceptInvite(String token, GroupJoinCallback callback) {
        BinderInteractor bizGroupInteractor = new BizGroupInteractorImpl();
        if (callback != null) {
            callback.onLoading();
        }
        // The host argument is null here, while MemberLookupCallback passes the link's host for
        // the same lookup.
        bizGroupInteractor.retrieveGroupMember2(null, token, new LinkResultCallback(callback, token));
    }

    public static boolean isGroupJoinPath(Uri uri) {
        String path = uri.getPath();
        // A null or empty path is never a join link.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Universal links carry an extra "/universal" prefix
        if (path.startsWith("/universal")) {
            // 10 is the length of "/universal", so "/universal/groupjoin" becomes "/groupjoin".
            path = path.substring(10);
        }
        // The comparison ignores case, so "/GroupJoin" matches, but any extra path segment or
        // trailing slash does not.
        if (!"/groupjoin".equalsIgnoreCase(path)) {
            Log.d(TAG, "This is not group join link, path[{}] not matched!", path);
            return false;
        }
        return true;
    }

    public static boolean isQrInvite(Uri uri) {
        return "qr_invite".equalsIgnoreCase(uri.getQueryParameter("action"));
    }

    public static boolean isRemoveInvite(Uri uri) {
        return "rm_invite".equalsIgnoreCase(uri.getQueryParameter("action"));
    }

    public static boolean isJoinLink(Uri uri) {
        String queryParameter = uri.getQueryParameter("action");
        // Any of the three actions qualifies, ignoring case; a missing action gives null and fails
        // all three tests.
        if (!"qr_invite".equalsIgnoreCase(queryParameter) && !"invite".equalsIgnoreCase(queryParameter) && !"rm_invite".equalsIgnoreCase(queryParameter)) {
            return false;
        }
        // A recognized action with a missing or empty token is still rejected.
        return !TextUtils.isEmpty(uri.getQueryParameter("token"));
    }

    public static void showErrorDialog(Context context, DialogInterface.OnClickListener clickListener) {
        AndroidUtils.showAlertDialog(context, StringRes.link_error_title, StringRes.link_error_message, StringRes.ok, clickListener, 0, null, false);
    }

    public static void showJoinDialog(Context context, DialogInterface.OnClickListener clickListener) {
        String message;
        String groupName = MepCoreManager.getInstance().getGroupManager().getCurrentGroup().getName();
        // Uses the generic message in multi-org mode or when the current group has no name.
        if (MeetLinkBuilder.isMultiOrgMode() || TextUtils.isEmpty(groupName)) {
            message = context.getResources().getString(StringRes.join_group_message);
        } else {
            message = context.getResources().getString(StringRes.join_group_message_with_name, groupName);
        }
        AndroidUtils.showTitledDialog(context, context.getResources().getString(StringRes.join_group_title), message, StringRes.ok, clickListener, 0, null);
    }

    @Override
    public void resolveLink(Group2 group) {
        // The token is known to be non-empty only if canHandle returned true, so callers check
        // canHandle before resolving.
        String query = this.uri.getQueryParameter("token");
        // MemberLookupCallback hides this progress on error, and InviteResultCallback hides it
        // once the member lookup returns.
        this.listener.showProgress();
        String host = this.uri.getHost();
        // The host selects the group, and host and token travel on in MemberLookupCallback for the
        // member lookup.
        MepCoreManager.getInstance().getGroupManager().fetchGroup(host, new MemberLookupCallback(this, host, query));
    }

    @Override
    public boolean canHandle() {
        return isJoinLink(this.uri);
    }
}
