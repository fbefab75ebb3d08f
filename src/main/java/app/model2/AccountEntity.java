/*
 * Wraps an account's properties, read through the inherited getters by key, together with a group
 * object built for the account's org id. Most single-value getters cache a value in an atomic
 * field once it is non-empty or non-negative, so later calls skip the property lookup. The group
 * is created lazily by ensureGroupLoaded and then reused for the life of the entity.
 * queryAccountStatus and readGroupObject send requests keyed by the account's object id. A
 * successful org read builds the group and fills the cached fields before the caller's callback
 * runs, and the URLs are built from the cached domain and a logo path taken from the group.
 */
package app.model2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.protocol.Request;
import app.protocol.Response;

import core.AppContext;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.util3.StringUtils;

public class AccountEntity extends BaseObject {
    /**
     * Each cached string below is read again from the property store while it is null or empty, so
     * it stays fixed once a non-empty value has been read.
     */
    private AtomicReference<String> userId = new AtomicReference<>(null);
    private AtomicReference<String> orgId = new AtomicReference<>(null);
    private AtomicReference<String> domain = new AtomicReference<>(null);
    private final AtomicReference<String> email = new AtomicReference<>(null);
    private final AtomicReference<String> phoneNumber = new AtomicReference<>(null);
    private AtomicReference<String> orgName = new AtomicReference<>(null);
    /**
     * -1 marks the type as not yet read; a negative stored value is read again on every call.
     */
    private AtomicInteger userType = new AtomicInteger(-1);
    private AtomicReference<String> cachedValue = new AtomicReference<>(null);
    /**
     * A plain field, unlike the atomic caches; getInitials fills it from the group's display name.
     */
    private String initials;
    /**
     * Set once by ensureGroupLoaded with the org id known at that moment and not replaced
     * afterwards.
     */
    private AtomicReference<Group2> groupObject = new AtomicReference<>(null);
    /**
     * -1 means not yet read, as for userType.
     */
    private final AtomicLong createdTime = new AtomicLong(-1);

    public AccountEntity(String id) {
        super(id);
    }

    /** The account's id: the user object it was made with (callers key accounts by it). */
    @Override
    public String getId() {
        return objectId;
    }

    /**
     * Builds the group wrapper on first use from the current org id; later calls reuse it even if
     * the org id changes.
     */
    private void ensureGroupLoaded() {
        if (groupObject.get() == null) {
            groupObject.set(new Group2(client, getOrgId()));
        }
    }

    /**
     * On success it makes sure the group exists, then calls each caching getter so that domain,
     * initials, org name, email and phone are stored before onSuccess runs. On failure only the
     * error code and message reach the callback, and a null callback is accepted on both paths.
     */
    private void handleAccountLoaded(Response response, ResultCallback<Void> callback) {
        if (response.isSuccess()) {
            // Must run before the log line, which dereferences the group.
            ensureGroupLoaded();
            Log.d("AccountEntity", "parseAccountOrg: tags={}", groupObject.get().getGroupTags());
            getDomain();
            getInitials();
            getOrgDisplayName();
            getEmail();
            getPhoneNumber();

            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * The third argument is the second value the request callback receives; it is not read.
     */
    private void handleQueryStatus(ResultCallback callback, Response response, String requestId) {
        handleSimpleResult(response, callback);
    }

    private void handleSimpleResult(Response response, ResultCallback<Void> callback) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    private void handleReadOrgResult(ResultCallback callback, Response response, String requestId) {
        handleAccountLoaded(response, callback);
    }

    public Group2 getGroupObject() {
        ensureGroupLoaded();
        return groupObject.get();
    }

    public String getGroupJson() {
        ensureGroupLoaded();
        return StringUtils.getNameInitial(groupObject.get());
    }

    /**
     * Email wins; the phone number is used only when the email is null or empty.
     */
    public String getContact() {
        String contact = getEmail();
        return TextUtils.isEmpty(contact) ? getPhoneNumber() : contact;
    }

    /** The account as shown to the user: its email, else its phone number. */
    public String getDisplayName() {
        return getContact();
    }

    public String getPhoneNumber() {
        if (TextUtils.isEmpty(phoneNumber.get())) {
            phoneNumber.set(this.getString("phone_number"));
        }
        return phoneNumber.get();
    }

    /**
     * Enterprise accounts use the group's client session timeout first. A zero there, or any
     * non-enterprise account, falls back to the interval: client 0 and interval 30 returns 30.
     */
    public long getEffectiveTimestamp() {
        ensureGroupLoaded();
        long timestamp = 0;
        if (isEnterpriseUser()) {
            timestamp = groupObject.get().getSessionTimeoutClient();
        }
        if (timestamp == 0) {
            timestamp = groupObject.get().getSessionTimeoutInterval();
        }
        return timestamp;
    }

    /**
     * A non-empty status other than LOGGED_IN or LOGGED_OUT makes valueOf throw
     * IllegalArgumentException; a missing status gives null.
     */
    public LoginState getStatus() {
        String type = this.getString("status");
        if (!TextUtils.isEmpty(type)) {
            return LoginState.valueOf(type);
        }
        return null;
    }

    /**
     * The display name is taken from the group's display name and cached once non-empty.
     */
    public String getOrgDisplayName() {
        ensureGroupLoaded();
        if (TextUtils.isEmpty(orgName.get())) {
            orgName.set(groupObject.get().getDisplayName());
        }
        return orgName.get();
    }

    public String getUserId() {
        if (TextUtils.isEmpty(userId.get())) {
            userId.set(this.getString("user_id"));
        }
        return userId.get();
    }

    public int getUserType() {
        if (userType.get() < 0) {
            userType.set(this.getInt("user_type"));
        }
        return userType.get();
    }

    /**
     * Returns null unless both the domain and the group's white rectangle logo path are non-empty;
     * a single slash always joins the two.
     */
    public String getOrgUrl() {
        ensureGroupLoaded();
        String domain = this.getDomain();
        String uri = groupObject.get().getMainWhiteRectangleLogo();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(uri)) {
            return String.format("https://%s/%s", domain, uri);
        }
        return null;
    }

    /**
     * Compares the cached user type with 120, the only value treated as enterprise here.
     */
    public boolean isEnterpriseUser() {
        return getUserType() == 120;
    }

    public boolean isFreeUser() {
        return getUserType() == 0;
    }

    /** The signed-in account may dial into meetings by phone (the user's cap). */
    public boolean isTelephonyAllowed() {
        return app.util2.UserCapUtil.isTelephonyAllowed();
    }

    /** The signed-in account may join meetings' audio over the internet (the user's cap). */
    public boolean isVoipAllowed() {
        return app.util2.UserCapUtil.isVoipAllowed();
    }

    /**
     * Sends through the entity's own client with a fresh random request id; handleSimpleResult
     * then reports only success or the error.
     */
    public void queryAccountStatus(ResultCallback<Void> callback) {
        Log.d("AccountEntity", "queryStatus: ");
        Request request = new Request("QUERY_ACCOUNT_STATUS");
        String uuid = UUID.randomUUID().toString();
        request.setRequestId(uuid);
        request.addParam("account_id", this.getObjectId());
        client.sendRequest(request, (response, error) -> {
            handleQueryStatus(callback, response, error);
        });
    }

    /**
     * Sends through the app-wide SDK client instead of the entity's client; the reply goes to
     * handleAccountLoaded, which fills the group and caches on success.
     */
    public void readGroupObject(ResultCallback<Void> callback) {
        Log.d("AccountEntity", "readGroupObject: ");
        Request request = new Request("READ_ORG_BY_ACCOUNT");
        String uuid = UUID.randomUUID().toString();
        request.setRequestId(uuid);
        request.addParam("account_id", this.getObjectId());
        AppContext.getSdkClient().sendRequest(request, (response, error) -> {
            handleReadOrgResult(callback, response, error);
        });
    }

    public String getEmail() {
        if (TextUtils.isEmpty(email.get())) {
            email.set(this.getString("email"));
        }
        return email.get();
    }

    /**
     * Compares the profile organization's user id with this account's cached user id;
     * TextUtils.equals treats two nulls as equal.
     */
    public boolean isMyself() {
        return TextUtils.equals(MyProfileInteractorImpl.getInstance().getOrganization().getUserId(), this.getUserId());
    }

    @Override
    public boolean equals(Object o) {
        // Two accounts are equal when the base class agrees and their domains match; reading the
        // domain may fill its cache.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        AccountEntity that = (AccountEntity) o;
        return Objects.equals(this.getDomain(), that.getDomain());
    }

    public String getOrgId() {
        if (TextUtils.isEmpty(orgId.get())) {
            orgId.set(this.getString("org_id"));
        }
        return orgId.get();
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts that equals compares, so equal accounts get equal hashes.
        return Objects.hash(super.hashCode(), this.getDomain());
    }

    public int getBadgeNum() {
        return this.getInt("badge_num");
    }

    @Override
    public String toString() {
        return "EntityBase{" + "mId='" + id + '\'' + ", mObjectId='"
                + objectId + '\'' + ", createTime='"
                + this.getFormattedCreateTime() + '\'' + '}';
    }

    /**
     * Same as getOrgUrl but uses the color square logo; unlike getAppUrlWithPath, it always puts a
     * slash between domain and path.
     */
    public String getAppUrl() {
        ensureGroupLoaded();
        String domain = this.getDomain();
        String uri = groupObject.get().getMainColorSquareLogo();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(uri)) {
            return String.format("https://%s/%s", domain, uri);
        }
        return null;
    }

    /**
     * Caches the group's display name as it is, not letters taken from it; the name is read again
     * while the cache is empty.
     */
    public String getInitials() {
        ensureGroupLoaded();
        if (TextUtils.isEmpty(initials)) {
            initials = groupObject.get().getDisplayName();
        }
        return initials;
    }

    public String getAppUrlWithPath() {
        ensureGroupLoaded();
        String domain = this.getDomain();
        String uri = groupObject.get().getMainColorSquareLogo();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(uri)) {
            if (uri.startsWith("/")) {
                return String.format("https://%s%s", domain, uri);
            } else {
                return String.format("https://%s/%s", domain, uri);
            }
        }
        return null;
    }

    public long getCreatedTime() {
        if (createdTime.get() < 0) {
            createdTime.set(this.getLong("created_time"));
        }
        return createdTime.get();
    }

    public String getDomain() {
        if (TextUtils.isEmpty(domain.get())) {
            domain.set(this.getString("domain"));
        }
        return domain.get();
    }

    public String getFormattedCreateTime() {
        // Uses the device's default locale and time zone, and builds a new formatter on each call
        // because SimpleDateFormat keeps internal state.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        date.setTime(getCreatedTime());
        String formattedTime = formatter.format(date);
        return formattedTime;
    }

    public enum LoginState {
        LOGGED_IN,
        LOGGED_OUT
    }

    public static class AccountInfo {
        public String phoneNumber;
        public String email;
        public String userId;
        public String avatarUrl;
        public String pictureUrl2x;
        public String pictureUrl4x;
        public int userType;
        public String domain;
        public String orgId;
        public String timezone;
        public String locale;
        public String orgName;
        public boolean isDisabled;

        @Override
        public String toString() {
            return "AccountInfo{" +
                    "domain='" + domain + '\'' +
                    '}';
        }
    }

    public String getUserName() {
        return getDisplayName();
    }

    /** The account is the signed-in one. */
    public boolean isCurrent() {
        return isMyself();
    }

    public void readGroupData(ResultCallback<Void> callback) {
        readGroupObject(callback);
    }

    /** The account's org settings. */
    public Group2 getConfig() {
        return getGroupObject();
    }

    /** The account shows the user's display id to others. */
    public boolean isDisplayIdShown() {
        return getBoolean("is_display_id_shown");
    }

    /** The account shows the user's company name to others. */
    public boolean isCompanyNameShown() {
        return getBoolean("is_company_name_shown");
    }
}
