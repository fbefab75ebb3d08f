package app.account;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.mepsdk.account.AccountManager;

import app.client.SdkClient;
import app.model2.AccountEntity;
import app.model2.Group2;
import app.workspace.GroupManager;
import app.workspace.MepCoreManager;
import core.AppContext;

/**
 * The signed-in account as the rest of the app asks for it: its user id, the portal (domain) and
 * org it belongs to, and its stored account entry.
 */
public final class AccountProvider {
    private static final AccountProvider INSTANCE = new AccountProvider();

    private AccountProvider() {
    }

    public static AccountProvider getInstance() {
        return INSTANCE;
    }

    public static AccountProvider current() {
        return INSTANCE;
    }

    /** The host's hook told of a transaction action (ProcessManager); null when none is set. */
    private app.sdk.Callback<api.ChatTabType> transactionCallback;

    public app.sdk.Callback<api.ChatTabType> getTransactionCallback() {
        return transactionCallback;
    }

    public void setTransactionCallback(app.sdk.Callback<api.ChatTabType> callback) {
        this.transactionCallback = callback;
    }

    public Context getContext() {
        return AppContext.getContext();
    }

    /** The signed-in user's id; null when signed out. */
    public String getUserId() {
        SdkClient client = AppContext.getSdkClient();
        return client == null ? null : client.getUserObjectId();
    }

    private Group2 group() {
        GroupManager manager = MepCoreManager.getInstance().getGroupManager();
        return manager != null && manager.hasGroup() ? manager.getGroup() : null;
    }

    /** The portal of the signed-in org, else the server's host. */
    public String getDomain() {
        Group2 group = group();
        String domain = group != null ? group.getOrgDomain() : null;
        return TextUtils.isEmpty(domain) ? getHost() : domain;
    }

    public String getBaseDomain() {
        return getDomain();
    }

    /** The host of the server the app talks to. */
    public String getHost() {
        return Uri.parse(AppContext.getConfig().getServerUrl()).getHost();
    }

    public String getOrgName() {
        Group2 group = group();
        return group != null ? group.getName() : null;
    }

    /** The device's entry for the signed-in account (null when signed out). */
    public AccountEntity getCurrentAccount() {
        String userId = AccountManager.getInstance().getUserId();
        for (AccountEntity a : AccountManager.getInstance().getAccounts()) {
            if (a.getId().equals(userId)) {
                return a;
            }
        }
        return null;
    }
}
