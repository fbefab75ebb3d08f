/*
 * Implements the account and org-member operations as SDK requests, with each reply mapped through
 * a small converter into a ResultCallback. Most operations build a typed Request with a fresh
 * random id through newRequest and hand it to send, which adapts the response into the callback.
 * Password sign-in and sign-up use the client's login and register calls, while token, code and
 * pin sign-ins go through login. All sign-in and sign-up paths share loginCallback. The org-member
 * operations build their requests with orgMemberRequest. Whether an account string is sent as an
 * email or a phone number is decided by whether it contains "@".
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.client.SdkClient;
import app.model2.GroupMember;
import app.model2.SsoOption;
import app.protocol.Request;
import app.callbacks.ApiCallbacks;
import app.protocol.Response;
import app.protocol.ResponseData;
import core.AppContext;

/**
 * Account operations: sign-in and sign-up go through the client's login/register (a one-time
 * credential is sent as a LOGIN request); the others are requests that reset passwords, send
 * verification codes and read org and SSO settings. After a sign-in the org's terms are refreshed
 * through the term refresher given by InteractorFactory.
 */
public class NotificationInteractorImpl implements NotificationInteractor {
    private static final String TAG = "NotificationInteractorImpl";

    /**
     * May be null; sign-in then succeeds without a terms refresh. It is invoked with a null
     * callback, so nothing here waits for it.
     */
    private final ApiCallback<ApiCallback<Void>> termRefresher;

    public NotificationInteractorImpl(ApiCallback<ApiCallback<Void>> termRefresher) {
        this.termRefresher = termRefresher;
    }

    /**
     * The client is looked up from AppContext on each call rather than kept in a field.
     */
    private SdkClient sdk() {
        return AppContext.getSdkClient();
    }

    /**
     * Each request gets a new random UUID as its request id, so two identical calls are still
     * distinct requests.
     */
    private Request newRequest(String type) {
        Request req = new Request(type);
        req.setRequestId(UUID.randomUUID().toString());
        return req;
    }

    /**
     * Sends req and hands the final response's data to onData, or its error to callback. Pending
     * responses are skipped.
     */
    private <T> void send(Request req, ResultCallback<T> callback, ApiCallbacks.Value<T> onData) {
        Log.d(TAG, "send: req={}", req);
        sdk().sendRequest(req, ApiCallbacks.adapt(callback, onData));
    }

    private void sendVoid(Request req, ResultCallback<Void> callback) {
        // The response data is ignored, and a successful reply reaches the callback as
        // onSuccess(null).
        send(req, callback, data -> null);
    }

    /**
     * Hands the final response of a sign-in or sign-up to callback. On success the refresh of the
     * org's terms is started too (its outcome is only logged).
     */
    private SdkClient.ErrorCallback loginCallback(ResultCallback<Void> callback) {
        // Ignores PENDING responses and reacts only to the final one. On success the terms refresh
        // is started before callback.onSuccess, without waiting for it to finish. A null callback
        // is allowed; failures are still logged.
        return (response, requestId) -> {
            if (response.getStatus() == Response.ResponseStatus.PENDING) {
                return;
            }
            if (!response.isSuccess()) {
                Log.w(TAG, "login failed: errorCode={}, message={}", response.getErrorCode(), response.getErrorMessage());
                if (callback != null) callback.onError(response.getErrorCode(), response.getErrorMessage());
                return;
            }
            if (termRefresher != null) {
                termRefresher.onCompleted(null);
            }
            if (callback != null) {
                callback.onSuccess(null);
            }
        };
    }

    /**
     * Sign-in with a one-time credential (token, auth code, user code or pin) sent as a LOGIN
     * request.
     */
    private void login(Request req, ResultCallback<Void> callback) {
        Log.d(TAG, "login: req={}", req);
        sdk().sendRequest(req, loginCallback(callback));
    }

    private static void putAccount(Request req, String account) {
        if (account != null && account.contains("@")) {
            req.addDataItem("email", account);
        } else {
            req.addDataItem("phone_number", account);
        }
    }

    /**
     * Builds the member from the reply's own "org_id" and "id" fields, not from any value the
     * caller passed.
     */
    private static GroupMember toMember(ResponseData data) {
        GroupMember member = new GroupMember(data.getString("org_id"), data.getString("id"));
        return member;
    }

    @Override
    public void loginWithCredentials(String domain, String email, String password, ResultCallback<Void> callback) {
        // The same "@" rule as putAccount: an email fills login's first argument and leaves the
        // second null, and anything else goes into the second with the first null.
        boolean isEmail = email != null && email.contains("@");
        sdk().login(isEmail ? email : null, isEmail ? null : email, password, domain, loginCallback(callback));
    }

    @Override
    public void loginWithToken(String token, ResultCallback<Void> callback) {
        // The access token travels as a data item of a LOGIN request and is handled by
        // loginCallback like every other sign-in.
        Request req = newRequest("LOGIN");
        req.addDataItem("access_token", token);
        login(req, callback);
    }

    @Override
    public void loginWithAuthCode(String authCode, ResultCallback<Void> callback) {
        Request req = newRequest("LOGIN");
        req.addDataItem("auth_code", authCode);
        login(req, callback);
    }

    @Override
    public void loginWithUserCode(String userCode, ResultCallback<Void> callback) {
        Request req = newRequest("LOGIN");
        req.addDataItem("user_code", userCode);
        login(req, callback);
    }

    @Override
    public void loginWithPin(String pin, ResultCallback<Void> callback) {
        Request req = newRequest("LOGIN");
        req.addDataItem("pin", pin);
        login(req, callback);
    }

    @Override
    public void linkWithAccessToken(String accessToken, ResultCallback<Void> callback) {
        // Linking is the same request as a token sign-in, with the same terms refresh on success.
        loginWithToken(accessToken, callback);
    }

    /**
     * Signs up (email and password, or phone number with the pin it received as its password);
     * the new account is signed in.
     */
    @Override
    public void linkAccount(String email, String pin, String password, String userCode, String firstName,
                            boolean optedIn, String orgId, String orgDomain, ResultCallback<Void> callback) {
        // Follows register's argument order (email, phone, first name, last name, password). A
        // non-empty email is sent with the password. Otherwise the password argument fills the
        // phone slot and pin fills the password slot. Both branches finish through loginCallback.
        if (!TextUtils.isEmpty(email)) {
            sdk().register(email, null, firstName, null, password, loginCallback(callback));
        } else {
            sdk().register(null, password, firstName, null, pin, loginCallback(callback));
        }
    }

    /**
     * Only email, phone number, names and password reach the client. The callback receives the
     * SDK's current user object id, which is read after the registration succeeds. With a null
     * callback the reply is ignored entirely.
     */
    private void register(String orgId, String email, String phoneNumber, String firstName, String lastName,
                          String title, String password, String language, String timezone, String token,
                          boolean subscribed, ResultCallback<String> callback) {
        sdk().register(email, phoneNumber, firstName, lastName, password, (response, requestId) -> {
            if (response.getStatus() == Response.ResponseStatus.PENDING || callback == null) {
                return;
            }
            if (response.isSuccess()) {
                callback.onSuccess(sdk().getUserObjectId());
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    @Override
    public void createUser(String email, String phoneNumber, boolean subscribed, String firstName, String lastName,
                           String title, String language, String timezone, String password, String token,
                           ResultCallback<String> callback) {
        // createUser, registerUser, createOrgUser and createOrgMember all end in the same register
        // call, so they share its success value and its error handling.
        register(null, email, phoneNumber, firstName, lastName, title, password, language, timezone, token, subscribed, callback);
    }

    @Override
    public void registerUser(String orgId, boolean sendInvite, String email, String phoneNumber, String firstName,
                             String lastName, String title, String password, String language, String timezone,
                             String token, boolean subscribed, String clientId, ResultCallback<String> callback) {
        register(orgId, email, phoneNumber, firstName, lastName, title, password, language, timezone, token, subscribed, callback);
    }

    @Override
    public void createOrgUser(String orgId, boolean sendInvite, String email, String phoneNumber, String firstName,
                              String lastName, String title, String password, boolean subscribed, String language,
                              ResultCallback<String> callback) {
        register(orgId, email, phoneNumber, firstName, lastName, title, password, language, null, null, subscribed, callback);
    }

    @Override
    public void createOrgMember(String orgId, String email, String phoneNumber, String firstName, String lastName,
                                String title, String language, String password, String token, String clientId,
                                ResultCallback<String> callback) {
        register(orgId, email, phoneNumber, firstName, lastName, title, password, language, null, token, false, callback);
    }

    @Override
    public void verifyCode(String orgId, String email, boolean resend, String phoneNumber, String code, String firstName,
                           String lastName, String language, String token, ResultCallback<String> callback) {
        // With resend set, only email and phone number are sent, as SEND_VERIFICATION_CODE, and
        // the callback receives null. Otherwise VERIFY_CODE sends all fields, and the callback
        // receives the reply's "user_id".
        if (resend) {
            Request req = newRequest("SEND_VERIFICATION_CODE");
            req.addDataItem("email", email);
            req.addDataItem("phone_number", phoneNumber);
            send(req, callback, data -> null);
            return;
        }
        Request req = newRequest("VERIFY_CODE");
        req.addDataItem("org_id", orgId);
        req.addDataItem("email", email);
        req.addDataItem("phone_number", phoneNumber);
        req.addDataItem("verification_code", code);
        req.addDataItem("first_name", firstName);
        req.addDataItem("last_name", lastName);
        req.addDataItem("language", language);
        req.addDataItem("token", token);
        send(req, callback, data -> data.getString("user_id"));
    }

    @Override
    public void resetPasswordByToken(String token, String account, String password, ResultCallback<Void> callback) {
        Request req = newRequest("RESET_PASSWORD");
        req.addDataItem("token", token);
        // The account key is chosen by the "@" rule, unlike resetPasswordByCode, where the
        // caller's isPhoneNumber flag picks the key.
        putAccount(req, account);
        req.addDataItem("password", password);
        sendVoid(req, callback);
    }

    @Override
    public void resetPasswordByCode(String domain, String account, boolean isPhoneNumber, String code, String password,
                                    ResultCallback<Void> callback) {
        Request req = newRequest("RESET_PASSWORD");
        req.addDataItem("domain", domain);
        req.addDataItem(isPhoneNumber ? "phone_number" : "email", account);
        req.addDataItem("verification_code", code);
        req.addDataItem("password", password);
        sendVoid(req, callback);
    }

    @Override
    public void getPasswordRule(String account, ResultCallback<ResponseData> callback) {
        Request req = newRequest("READ_PASSWORD_RULE");
        putAccount(req, account);
        // The raw reply data is passed through unconverted, so the caller reads the rule fields
        // itself.
        send(req, callback, data -> data);
    }

    /**
     * Sends exactly one data item, so the email variant sends no phone number, and the reverse.
     */
    private void sendVerificationCode(String key, String value, ResultCallback<Void> callback) {
        Request req = newRequest("SEND_VERIFICATION_CODE");
        req.addDataItem(key, value);
        sendVoid(req, callback);
    }

    @Override
    public void sendEmailVerificationCode(String orgId, String userId, String email, String phoneNumber, int type,
                                          ResultCallback<Void> callback) {
        sendVerificationCode("email", email, callback);
    }

    @Override
    public void sendPhoneVerificationCode(String orgId, String userId, String email, String phoneNumber, int type,
                                          ResultCallback<Void> callback) {
        sendVerificationCode("phone_number", phoneNumber, callback);
    }

    /**
     * Maps the internal and client identity-provider names and ids plus "updated_time" into the
     * option.
     */
    private static SsoOption toSsoOption(ResponseData data) {
        return new SsoOption(data.getString("internal_idp_name"), data.getString("internal_idp_id"),
                data.getString("client_idp_name"), data.getString("client_idp_id"), data.getLong("updated_time"));
    }

    @Override
    public void fetchSsoOption(String domain, ResultCallback<SsoOption> callback) {
        Request req = newRequest("QUERY_SSO_OPTION");
        req.addDataItem("domain", domain);
        send(req, callback, NotificationInteractorImpl::toSsoOption);
    }

    @Override
    public void fetchSsoOption(ResultCallback<SsoOption> callback) {
        // The no-domain form sends a null domain item.
        fetchSsoOption(null, callback);
    }

    @Override
    public void decodeEmailToken(String domain, String token, ResultCallback<GroupMember> callback) {
        Request req = newRequest("DECODE_EMAIL_TOKEN");
        req.addDataItem("domain", domain);
        req.addDataItem("token", token);
        send(req, callback, NotificationInteractorImpl::toMember);
    }

    /**
     * The org id is set on the request itself, while the three identifiers travel as data items.
     */
    private Request orgMemberRequest(String type, String orgId, String email, String phoneNumber, String userId) {
        Request req = newRequest(type);
        req.setOrgId(orgId);
        req.addDataItem("email", email);
        req.addDataItem("phone_number", phoneNumber);
        req.addDataItem("user_id", userId);
        return req;
    }

    @Override
    public void findMember(String orgId, String email, String phoneNumber, String userId, ResultCallback<GroupMember> callback) {
        // The user id is never sent as "user_id" here. When non-empty it goes as a one-element
        // "user_ids" list instead.
        Request req = orgMemberRequest("SEARCH_ORG_MEMBER", orgId, email, phoneNumber, null);
        if (!TextUtils.isEmpty(userId)) {
            List<String> ids = new ArrayList<>();
            ids.add(userId);
            req.addDataItem("user_ids", ids);
        }
        send(req, callback, data -> {
            List<ResponseData> users = data.getList("group_users");
            // Only the first matching user is used. An empty or missing "group_users" list yields
            // onSuccess(null), not an error.
            return users == null || users.isEmpty() ? null : new GroupMember(orgId, users.get(0).getString("id"));
        });
    }

    @Override
    public void findMemberByEmail(String orgId, String email, ResultCallback<GroupMember> callback) {
        findMember(orgId, email, null, null, callback);
    }

    @Override
    public void findMemberById(String orgId, String userId, ResultCallback<GroupMember> callback) {
        findMember(orgId, null, null, userId, callback);
    }

    @Override
    public void addMember(String orgId, String email, String firstName, String lastName, ResultCallback<GroupMember> callback) {
        Request req = orgMemberRequest("GROUP_ADD_MEMBER", orgId, email, null, null);
        req.addDataItem("first_name", firstName);
        req.addDataItem("last_name", lastName);
        // The new member combines the caller's orgId with the "id" the server returns.
        send(req, callback, data -> new GroupMember(orgId, data.getString("id")));
    }

    @Override
    public void updateUser(String orgId, boolean sendInvite, String email, String phoneNumber, String firstName,
                           String lastName, String title, String password, boolean subscribed, String language,
                           ResultCallback<String> callback) {
        Request req = orgMemberRequest("UPDATE_GROUP_MEMBER", orgId, email, phoneNumber, null);
        req.addDataItem("first_name", firstName);
        req.addDataItem("last_name", lastName);
        req.addDataItem("title", title);
        req.addDataItem("language", language);
        // The flag is inverted: sendInvite true sends email_off false.
        req.addDataItem("email_off", !sendInvite);
        send(req, callback, data -> data.getString("id"));
    }

    @Override
    public void updateGroupMember(String userId, String name, String title, ResultCallback<Void> callback) {
        Request req = orgMemberRequest("UPDATE_GROUP_MEMBER", null, null, null, userId);
        req.addDataItem("name", name);
        req.addDataItem("title", title);
        sendVoid(req, callback);
    }

    @Override
    public void updateUserProfile(String userId, String email, String phoneNumber, String firstName, String lastName,
                                  boolean subscribed, String title, String language, ResultCallback<Void> callback) {
        Request req = orgMemberRequest("UPDATE_GROUP_MEMBER", null, email, phoneNumber, userId);
        req.addDataItem("first_name", firstName);
        req.addDataItem("last_name", lastName);
        req.addDataItem("title", title);
        req.addDataItem("language", language);
        sendVoid(req, callback);
    }

    @Override
    public void updateProfileField(String userId, String name, String value, ResultCallback<Void> callback) {
        Request req = orgMemberRequest("UPDATE_GROUP_MEMBER", null, null, null, userId);
        // The caller's name becomes the data key itself, so updateProfileField("u1", "title",
        // "Lead") sends title = Lead.
        req.addDataItem(name, value);
        sendVoid(req, callback);
    }

    @Override
    public void updateLicense(String orgId, String userId, String name, String email, ResultCallback<Void> callback) {
        Request req = orgMemberRequest("UPDATE_GROUP_MEMBER", orgId, email, null, userId);
        req.addDataItem("license", name);
        sendVoid(req, callback);
    }

    private void listStrings(String type, String orgId, String domain, String keyword, String key,
                             ResultCallback<List<String>> callback) {
        Request req = newRequest(type);
        req.setOrgId(orgId);
        req.addDataItem("domain", domain);
        req.addDataItem("keyword", keyword);
        // key selects which string list is read from the reply, so one request shape serves both
        // listUsers and listEmails.
        send(req, callback, data -> data.getStringList(key));
    }

    @Override
    public void listUsers(String orgId, String domain, String keyword, ResultCallback<List<String>> callback) {
        // listUsers and listEmails send the same SEARCH_ORG_MEMBER request and differ only in
        // which list they read back: "user_ids" or "emails".
        listStrings("SEARCH_ORG_MEMBER", orgId, domain, keyword, "user_ids", callback);
    }

    @Override
    public void listEmails(String orgId, String domain, String keyword, ResultCallback<List<String>> callback) {
        listStrings("SEARCH_ORG_MEMBER", orgId, domain, keyword, "emails", callback);
    }

    @Override
    public void listOrgNames(String email, String token, String domain, String clientId, String appKey,
                             ResultCallback<List<String>> callback) {
        Request req = newRequest("READ_ORG_BY_ACCOUNT");
        // The email argument is classified by the "@" rule, so a phone number passed here is sent
        // as "phone_number".
        putAccount(req, email);
        req.addDataItem("token", token);
        req.addDataItem("domain", domain);
        send(req, callback, data -> data.getStringList("org_names"));
    }
}
