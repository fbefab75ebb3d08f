/*
 * Serves the resource-interactor calls for accounts from the one signed-in session. Every lookup
 * scans getAllAccounts, which holds at most the account built from the SDK client's user object
 * id. Creation calls always fail with error 400, and deleting the signed-in account signs out
 * through MyProfileInteractorImpl. Rename and pin changes become UPDATE_ME requests and RSVP
 * changes become UPDATE_RSVP_STATUS requests, whose non-pending response reaches the callback
 * through send.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.client.SdkClient;
import app.model2.AccountEntity;
import app.model2.BaseObject;
import app.model2.Meet;
import app.model2.UserBinder;
import app.protocol.Request;
import app.protocol.Response;
import core.AppContext;

/**
 * The accounts signed in on this device, found by user id, object id or domain. The client keeps
 * one session, so the signed-in account is the only one; a meeting's RSVP status is set through
 * the account it rang on.
 */
public class AccountLookup implements ResourceInteractor {
    private static final String TAG = "AccountLookup";

    private final SdkClient sdk = AppContext.getSdkClient();

    /**
     * The list is empty when the SDK client knows no user object id; otherwise it holds one
     * AccountEntity, newly made on each call.
     */
    public List<AccountEntity> getAllAccounts() {
        List<AccountEntity> accounts = new ArrayList<>();
        String current = sdk.getUserObjectId();
        if (!TextUtils.isEmpty(current)) {
            accounts.add(new AccountEntity(current));
        }
        return accounts;
    }

    /** The account whose user id (or object id) is userId, or null. */
    public AccountEntity findAccount(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        for (AccountEntity account : getAllAccounts()) {
            // A match on either id counts, so a caller holding only the object id finds the same
            // account; a null or empty userId returns null before the scan.
            if (userId.equals(account.getUserId()) || userId.equals(account.getObjectId())) {
                return account;
            }
        }
        return null;
    }

    public AccountEntity findAccountByUserId(String userId) {
        return findAccount(userId);
    }

    public BaseObject findByUserId(String userId) {
        return findAccount(userId);
    }

    /** The account of the org at domain, or null. */
    public BaseObject lookup(String domain) {
        for (AccountEntity account : getAllAccounts()) {
            // The match ignores case, so "Example.COM" matches an account whose domain is
            // "example.com"; a null or empty domain never matches, and the result is then null.
            if (!TextUtils.isEmpty(domain) && domain.equalsIgnoreCase(account.getDomain())) {
                return account;
            }
        }
        return null;
    }

    @Override
    public AccountEntity getResourceByName(String name) {
        return findAccount(name);
    }

    @Override
    public List<AccountEntity> getAllResources() {
        return getAllAccounts();
    }

    @Override
    public AccountEntity getResourceById(String id) {
        return findAccount(id);
    }

    /**
     * Shared failure for the operations a single-session client cannot perform; with a null
     * callback the call does nothing.
     */
    private static <T> void onlyOneAccount(ResultCallback<T> callback) {
        if (callback != null) {
            callback.onError(400, "only the signed-in account is kept on this device");
        }
    }

    @Override
    public void createResourceWithParent(String resourceName, String parentId, ResultCallback<AccountEntity> callback) {
        onlyOneAccount(callback);
    }

    @Override
    public void createResourceOfType(AccountEntity.AccountInfo info, ResultCallback<AccountEntity> callback) {
        onlyOneAccount(callback);
    }

    @Override
    public void createResource(String resourceName, String type, ResultCallback<AccountEntity> callback) {
        onlyOneAccount(callback);
    }

    @Override
    public void createFolder(String resourceName, String parentId, String type, String path,
                             ResultCallback<AccountEntity> callback) {
        onlyOneAccount(callback);
    }

    /** Removing the signed-in account signs it out. */
    @Override
    public void deleteResource(AccountEntity resource, ResultCallback<Void> callback) {
        // Only the entry whose object id equals the session's user object id can be removed this
        // way; any other entry, or a null one, gets the 400 error instead of a sign-out.
        if (resource != null && resource.getObjectId() != null && resource.getObjectId().equals(sdk.getUserObjectId())) {
            MyProfileInteractorImpl.getInstance().logout(callback);
        } else {
            onlyOneAccount(callback);
        }
    }

    /**
     * Builds one UPDATE_ME request aimed at the signed-in user's object, with a fresh random
     * request id and a single key/value data item.
     */
    private void updateMe(String key, Object value, ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem(key, value);
        send(req, callback);
    }

    @Override
    public void renameResource(String resourceName, String newResourceName, ResultCallback<AccountEntity> callback) {
        updateMe("name", newResourceName, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The result is looked up again after the update succeeds, so it is null if no
                // user object id is known by then.
                if (callback != null) callback.onSuccess(findAccount(sdk.getUserObjectId()));
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void setResourcePinned(AccountEntity accountEntry, boolean selected, ResultCallback<Void> callback) {
        // accountEntry is not read: the pin flag is always set on the signed-in user.
        updateMe("is_pinned", selected, callback);
    }

    private void updateRsvp(String meetBoardId, int status, ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_RSVP_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(meetBoardId);
        req.addDataItem("rsvp_status", status);
        send(req, callback);
    }

    /** Sets the RSVP status of a meeting of a background account. */
    @Override
    public void addResource(String accountId, Meet meet, int status, ResultCallback<Void> callback) {
        // Here the meeting is addressed by its object id, while updateResource uses its board id;
        // accountId is unused in both.
        updateRsvp(meet.getObjectId(), status, callback);
    }

    /** Sets the RSVP status of a meeting of the current account. */
    @Override
    public void updateResource(String accountId, UserBinder meet, int status, ResultCallback<Void> callback) {
        updateRsvp(meet.getBoardId(), status, callback);
    }

    private void send(Request req, ResultCallback<Void> callback) {
        Log.d(TAG, "send: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            // PENDING responses are intermediate, so they are skipped and only a non-pending
            // response reaches the callback; with a null callback the request is still sent and
            // its outcome is dropped.
            if (callback == null || response.getStatus() == Response.ResponseStatus.PENDING) {
                return;
            }
            if (response.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }
}
