/*
 * Looks up and adds contacts for the signed-in user, using the SdkClient and listener stored by
 * init. init must run first, since addContact and findContactByUserId read client. Lookups check
 * the organization from MyProfileInteractorImpl first and then scan an in-memory map of BasicUser
 * entries under its lock. Adding a contact sends an ADD_CONTACT request and reports the new
 * contact through the callback.
 */
package app.interactor;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.client.SdkClient;
import app.model2.BasicUser;
import app.model2.User;
import app.protocol.Request;
import app.protocol.Response;

public class UserContactsInteractorImpl implements UserContactsInteractor {

    private static final String logTag = "UserContactsInteractorImpl";

    /**
     * Both finders read this map under its own monitor, scanning the values rather than looking up
     * by key.
     */
    private final Map<String, BasicUser> contactCache = new HashMap<>();
    private String pendingUserId;
    private SdkClient client;
    private ContactsCallback listener;

    @Override
    public void init(SdkClient client, ContactsCallback listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void addContact(String userId, final Callback<BasicUser> callback) {
        // An empty or null id only logs a warning and returns, so the callback is not invoked for
        // it.
        if (TextUtils.isEmpty(userId)) {
            Log.w(logTag, "addContactWithUserId(), <userId> cannot be empty!");
            return;
        }
        Request request = new Request("ADD_CONTACT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setAccessToken(client.getUserObjectId());
        request.putParam("contact_user_id", userId);

        Log.d(logTag, "addContactWithUserId(), request={}", request);
        client.sendRequest(request, new SdkClient.CallResponse() {
            @Override
            public void onResultError(Response response, String message) {
                // Success builds a BasicUser from the signed-in user's object id and the id in the
                // response data; otherwise the error code and message go to onError.
                if (response.isSuccess()) {
                    callback.onCompleted(new BasicUser(client.getUserObjectId(), response.getData().getString("id")));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public User findContactByUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        // An id equal to the signed-in user's object id returns the organization and skips the cache.
        if (Objects.equals(client.getUserObjectId(), userId)) {
            User org = MyProfileInteractorImpl.getInstance().getOrganization();
            return org;
        }

        synchronized (contactCache) {
            // A linear scan in map order; if two entries share a user id, which one is returned
            // depends on HashMap iteration order.
            for (BasicUser c : contactCache.values()) {
                if (Objects.equals(c.getUserId(), userId)) {
                    return c;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized User findContactByPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return null;
        }

        // Check the organization first.
        User org = MyProfileInteractorImpl.getInstance().getOrganization();
        // The organization wins over any cached contact, so a number matching both returns the
        // organization. Each check compares against the phone, mobile and office numbers with
        // PhoneNumberUtils.compare.
        if (org != null
                && (PhoneNumberUtils.compare(phone, org.getPhoneNumber())
                || PhoneNumberUtils.compare(phone, org.getMobilePhone())
                || PhoneNumberUtils.compare(phone, org.getOfficePhone()))) {
            return org;
        }

        synchronized (contactCache) {
            if (contactCache == null) {
                return null;
            }

            for (BasicUser c : contactCache.values()) {
                if (PhoneNumberUtils.compare(phone, c.getPhoneNumber())
                        || PhoneNumberUtils.compare(phone, c.getMobilePhone())
                        || PhoneNumberUtils.compare(phone, c.getOfficePhone())) {
                    return c;
                }
            }
        }

        return null;
    }

    private void cancelPendingAdd() {
        // With no pending id this does nothing; otherwise the id is unsubscribed and cleared, so a
        // second release does nothing.
        if (!TextUtils.isEmpty(pendingUserId)) {
            client.unsubscribe(pendingUserId);
            pendingUserId = null;
        }
    }

    @Override
    public void release() {
        cancelPendingAdd();
    }
}
