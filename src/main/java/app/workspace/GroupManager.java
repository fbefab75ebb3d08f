/*
 * Keeps the app's view of the current organization group, its web-app config and its office
 * settings, and loads them through the SDK connection. Startup loading runs from the constructor
 * when the registry reports a connection, or later from a one-shot availability listener. Both
 * paths fetch the default-domain group, the app config for its web-app id and the office settings.
 * Group pages are read by having the connection post an HTTP request, then parsing the returned
 * JSON; results go into a per-domain map, and default-domain results also refresh a timestamped
 * cached group that getGroup falls back on. Concurrent default-domain loads share one request
 * through a queue of callbacks and a fetching flag, and most getters forward to getGroup, so they
 * all see the same current, cached or empty group.
 */
package app.workspace;

import app.res.AppRegistry;
import android.os.SystemClock;
import android.text.TextUtils;

import com.belrazo.isdk.network.NetworkStateMonitor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.SdkClient;
import app.client.SdkClient.ErrorCallback;
import app.client.SdkClient.NetworkType;
import app.interactor.AppConfigInteractor;
import app.interactor.AppConfigInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.OfficeSettingsLoader;
import app.interactor.ResultCallback;
import app.model2.AppConfig;
import app.model2.BotUser;
import app.model2.Group2;
import app.model2.MockGroup;
import app.model2.SsoOption;
import app.model2.User;
import app.model3.OfficeHour;
import app.model3.SpecialDay;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.Response.ResponseStatus;
import app.protocol.ResponseData;
import androidx.collection.ArrayMap;

/**
 * The constructor has package access, so instances are created within this package; release drops
 * the availability listener and the current group's listeners.
 */
public final class GroupManager {
    private final SdkClient connection;
    private final String domainUrl;
    private final AppConfigInteractor groupApi;
    /**
     * Set from the id given at construction or by setGroupIdIfAbsent; when present, getGroup
     * returns it ahead of any cached group, and release clears it.
     */
    private Group2 currentGroup;
    /**
     * Last group read for the default domain, stored in the same callback that sets cacheTime;
     * volatile so getGroup and isCacheExpired read the latest reference.
     */
    private volatile MockGroup cachedGroup;
    /**
     * Null until retrieveAppConfig succeeds; getAppConfig hands out a blank config until then.
     */
    private AppConfig appConfig;
    /**
     * SystemClock.elapsedRealtime at the moment cachedGroup was stored, so changes to the wall
     * clock do not move the expiry.
     */
    private volatile long cacheTime = 0L;
    /**
     * Memoized after the first successful loadOfficeSettings; a failure leaves it null, so the
     * next call loads again.
     */
    private SsoOption officeSettings;
    /**
     * True from the start of a default-domain load until its success or error handler runs; while
     * it is true, further default-domain calls only enqueue their callback.
     */
    private volatile boolean fetching = false;
    /**
     * Callbacks waiting on the one in-flight default-domain request; each is answered once, in
     * arrival order, and then the list is cleared.
     */
    private final ArrayList<ResultCallback<Group2>> pendingCallbacks = new ArrayList();
    private final ArrayMap<String, Group2> groupCache = new ArrayMap(8);
    /**
     * Registered only when the constructor finds no connection; on the first available event it
     * removes itself and then repeats the constructor's startup loads.
     */
    private final AppRegistry.AvailabilityListener networkListener = new AppRegistry.AvailabilityListener() {
        @Override
        public void onAvailabilityChanged(boolean isAvailable) {
            // Unavailable events are ignored, so the listener stays registered until the
            // connection comes up or release removes it.
            if (isAvailable) {
                AppRegistry.getInstance().removeAvailabilityListener(GroupManager.this.networkListener);
                if (GroupManager.this.currentGroup != null) {
                    GroupManager.this.retrieveAppConfig(GroupManager.this.currentGroup.getWebappId(), null);
                }

                GroupManager.this.loadCurrentGroup(new ResultCallback<Group2>() {
                    @Override
                    public void onSuccess(Group2 result) {
                        // If a group id was known, its config was already requested above;
                        // otherwise the loaded group's web-app id is used, so the config is not
                        // requested twice for the same startup.
                        if (GroupManager.this.currentGroup == null) {
                            GroupManager.this.retrieveAppConfig(result.getWebappId(), null);
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                    }
                });
                // Passing no callback only fills officeSettings; if a value is already loaded,
                // this does nothing.
                GroupManager.this.loadOfficeSettings((ResultCallback)null);
            }

        }
    };

    /**
     * A non-empty group id becomes the current group at once, so its app config can be requested
     * before the group page has loaded.
     */
    GroupManager(SdkClient connection, String domainUrl, String currentGroupId) {
        Log.d("GroupManager", "GroupManager(), domainUrl={}, groupId={}", domainUrl, currentGroupId);
        this.connection = connection;
        this.domainUrl = domainUrl;
        this.groupApi = new AppConfigInteractorImpl();
        if (TextUtils.isEmpty(currentGroupId)) {
            this.currentGroup = null;
        } else {
            this.currentGroup = new Group2(connection, currentGroupId, true);
        }

        // With a connection, loading starts now; the three loads run independently, and this code
        // fixes no order in which their callbacks arrive.
        if (AppRegistry.getInstance().isConnected()) {
            if (this.currentGroup != null) {
                this.retrieveAppConfig(this.currentGroup.getWebappId(), null);
            }

            // On a fresh manager cachedGroup is null, so isCacheExpired is false and the
            // groupCache is consulted first; it is empty here, so the page is read from the
            // network.
            this.loadCurrentGroup(new ResultCallback<Group2>() {
                @Override
                public void onSuccess(Group2 result) {
                    // Same fallback as in the availability listener: the loaded group's web-app id
                    // is used only when no group id was given.
                    if (GroupManager.this.currentGroup == null) {
                        GroupManager.this.retrieveAppConfig(result.getWebappId(), null);
                    }

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("GroupManager", "retrieveMockGroup errorCode={},message={}", errorCode, errorMsg);
                }
            });
            this.loadOfficeSettings((ResultCallback)null);
        } else {
            // Defer loading until the registry reports availability.
            AppRegistry.getInstance().addAvailabilityListener(this.networkListener);
        }

    }

    /**
     * Response handler for fetchBots. On success, each entry of group_bot_users becomes a BotUser
     * for groupId and is added both to a fresh list for the callback and to the list fetchBots
     * already returned. A failure passes the response's own code and message.
     */
    private static void parseBots(String groupId, List<BotUser> bots, ResultCallback<List<BotUser>> callback, Response resp, String errorMsg) {
        Log.d("GroupManager", "fetchBots: response={}", resp);
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<BotUser> list = new ArrayList();
            ResponseData data = resp.getData();
            List<ResponseData> botsData = data.getList("group_bot_users");
            // A missing list is not treated as an error: the callback still receives an empty
            // list.
            if (botsData != null) {
                Iterator iterator = botsData.iterator();

                while(iterator.hasNext()) {
                    ResponseData bot = (ResponseData)iterator.next();
                    String botId = bot.getString("id");
                    BotUser botUser = new BotUser(groupId, botId);
                    list.add(botUser);
                    bots.add(botUser);
                }
            }

            if (callback != null) {
                callback.onSuccess(list);
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }

    }

    /**
     * Reads the group page of a domain. The body must be a JSON object whose object.group member
     * is itself an object, and that member becomes a MockGroup bound to the domain. Every parse
     * failure is reported with code -1 and a message naming what was missing.
     */
    private void retrieveGroup(final String domain, final ResultCallback<MockGroup> callback) {
        this.sendHttpRequest(domain + "/group", new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jobj = (new JSONObject(result)).optJSONObject("object");
                    if (jobj == null) {
                        callback.onError(-1, "object field not found");
                        return;
                    }

                    JSONObject group = jobj.optJSONObject("group");
                    if (group == null) {
                        callback.onError(-1, "group field not found");
                        return;
                    }

                    callback.onSuccess(new MockGroup(GroupManager.this.connection, domain, group));
                    Log.d("GroupManager", "retrieveGroup({}), data received.", domain);
                } catch (Exception e) {
                    callback.onError(-1, "body is not JSON");
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Asks the server, through the connection, to perform a POST to url with a fixed group-read
     * payload addressed to the signed-in user's org id. Each request gets a random UUID as its id,
     * and the callback receives the content field of the reply.
     */
    private void sendHttpRequest(String url, final ResultCallback<String> callback) {
        Request req = new Request("SEND_HTTP_REQUEST");
        req.setId(UUID.randomUUID().toString());
        req.setTargetId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.putParam("method", "POST");
        req.putParam("url", url);
        req.putParam("payload", "{\"type\":\"GROUP_REQUEST_READ\"}");
        Log.d("GroupManager", "sendHttpRequest: req={}", req);
        this.connection.sendRequest(req, (resp, errorMsg) -> {
            handleHttpResponse(callback, resp, errorMsg);
        });
    }

    /**
     * A success without data passes null content on. retrieveGroup then fails to parse it and
     * reports an error.
     */
    private static void handleHttpResponse(ResultCallback<String> callback, Response resp, String errorMsg) {
        Log.d("GroupManager", "sendHttpRequest: resp received");
        if (resp.isSuccess()) {
            ResponseData data = resp.getData();
            callback.onSuccess(data != null ? data.getString("content") : null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }

    }

    // The cached group is considered stale after 24 hours.
    private boolean isCacheExpired() {
        // Without a cached group this is false, so a manager that has never loaded counts as fresh
        // and loadCurrentGroup consults groupCache. For example, a group stored at elapsed time
        // 1,000 ms expires once elapsedRealtime reaches 86,401,000.
        return this.cachedGroup != null && SystemClock.elapsedRealtime() - this.cacheTime >= 86400000L;
    }

    /**
     * Passes false, so the groupCache is skipped and each call reaches the network or joins the
     * in-flight default-domain request.
     */
    public void fetchGroup(String domainUrl, ResultCallback<Group2> callback) {
        this.loadGroup(domainUrl, false, callback);
    }

    /**
     * Same as fetchGroup, but for the domain given at construction, so it takes part in request
     * coalescing.
     */
    public void fetchDefaultGroup(ResultCallback<Group2> callback) {
        this.loadGroup(this.domainUrl, false, callback);
    }

    /**
     * Fetches the config for a web-app id and stores it in appConfig before informing the optional
     * callback; on error the previous appConfig is kept.
     */
    public void retrieveAppConfig(String webAppId, final ResultCallback<AppConfig> callback) {
        Log.d("GroupManager", "retrieveAppConfig(), webAppId={}", webAppId);
        this.groupApi.fetchAppConfig2(webAppId, new app.interactor.Callback<AppConfig>() {
            @Override
            public void onSuccess(AppConfig object) {
                Log.d("GroupManager", "retrieveAppConfig() onCompleted, config={}", object);
                GroupManager.this.appConfig = object;
                if (callback != null) {
                    callback.onSuccess(object);
                }

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("GroupManager", "retrieveAppConfig() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }

            }
        });
    }

    public void refreshGroup(String domainUrl, ResultCallback<Group2> callback) {
        this.loadGroup(domainUrl, false, callback);
    }

    /**
     * Normalizes the domain, then answers from groupCache, reports an error, or reads the group
     * page. The cache lookup happens only when disableCache is true and the callback is non-null;
     * with that flag set and a null callback, the call does nothing. Errors for an empty domain or
     * for no network use code 3000 and are delivered synchronously.
     */
    public void loadGroup(String domainUrl, boolean disableCache, final ResultCallback<Group2> callback) {
        if (!TextUtils.isEmpty(domainUrl) && !domainUrl.startsWith("http")) {
            domainUrl = "https://" + domainUrl;
        }

        // This check comes after the prefixing step, which skips empty input, so both null and
        // empty end up here.
        if (TextUtils.isEmpty(domainUrl)) {
            if (callback != null) {
                callback.onError(3000, "Domain url is null");
            }

        } else {
            // When disableCache is true, a groupCache hit answers at once without a request;
            // loadCurrentGroup passes true while the cached group is fresh or absent.
            if (disableCache) {
                // With the flag set and a null callback there is no one to answer, so the method
                // returns before any lookup or request.
                if (callback == null) {
                    return;
                }

                Group2 group = (Group2)this.groupCache.get(domainUrl);
                if (group != null) {
                    Log.d("GroupManager", "retrieveGroup, use cache instead");
                    callback.onSuccess(group);
                    return;
                }
            }

            // A NONE network type fails fast instead of issuing a request.
            NetworkType networkInfo = NetworkStateMonitor.getInstance().getNetworkType();
            if (networkInfo == NetworkType.NONE) {
                Log.d("GroupManager", "retrieveGroup, network disconnected: aborted");
                if (callback != null) {
                    callback.onError(3000, "network disconnected");
                }

            } else {
                // Requests for the default domain are coalesced: callers queue up while one request is in flight.
                final boolean isDefaultDomain = domainUrl.equals(this.domainUrl) || (this.domainUrl != null && !this.domainUrl.startsWith("http") && domainUrl.equals("https://" + this.domainUrl));
                if (isDefaultDomain) {
                    // The callback is queued before the fetching check, so the caller that starts
                    // the request is answered from the queue just like the callers that join
                    // later.
                    if (callback != null) {
                        this.pendingCallbacks.add(callback);
                    }

                    if (this.fetching) {
                        Log.d("GroupManager", "retrieveGroup, already requesting {}", this.pendingCallbacks.size());
                        return;
                    }

                    // Stays true until retrieveGroup reports back. Until then, default-domain
                    // calls only queue.
                    this.fetching = true;
                }

                Log.d("GroupManager", "retrieveGroup, domain={}", domainUrl);
                // Captured after normalization, so the cache key matches the one
                // getAvailableOptions builds.
                final String requestDomain = domainUrl;
                this.retrieveGroup(domainUrl, new ResultCallback<MockGroup>() {
                    @Override
                    public void onSuccess(MockGroup result) {
                        // Every successful read is cached under its domain, whether it is the
                        // default domain or not.
                        GroupManager.this.groupCache.put(requestDomain, result);
                        if (isDefaultDomain) {
                            // Only default-domain reads refresh cachedGroup and its timestamp,
                            // which restarts the 24-hour expiry.
                            GroupManager.this.cachedGroup = result;
                            GroupManager.this.cacheTime = SystemClock.elapsedRealtime();
                            Iterator iterator = GroupManager.this.pendingCallbacks.iterator();

                            while(iterator.hasNext()) {
                                ResultCallback<Group2> cb = (ResultCallback)iterator.next();
                                cb.onSuccess(result);
                            }

                            // The queue is emptied and fetching is reset only after the callbacks
                            // have run; the next default-domain call then starts a new request.
                            GroupManager.this.pendingCallbacks.clear();
                            GroupManager.this.fetching = false;
                        } else {
                            callback.onSuccess(result);
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Errors fan out the same way: every queued caller gets the same code and
                        // message, and nothing is cached.
                        if (isDefaultDomain) {
                            Iterator iterator = GroupManager.this.pendingCallbacks.iterator();

                            while(iterator.hasNext()) {
                                ResultCallback<Group2> cb = (ResultCallback)iterator.next();
                                cb.onError(errorCode, errorMessage);
                            }

                            GroupManager.this.pendingCallbacks.clear();
                            GroupManager.this.fetching = false;
                        } else {
                            callback.onError(errorCode, errorMessage);
                        }

                    }
                });
            }
        }
    }

    /**
     * For example, 25 hours after the last default-domain read, isCacheExpired is true, so false
     * is passed and a request is sent even though groupCache still holds the old page.
     */
    public void loadCurrentGroup(ResultCallback<Group2> callback) {
        this.loadGroup(this.domainUrl, !this.isCacheExpired(), callback);
    }

    /**
     * Answers from the memoized settings when present; otherwise it runs a new
     * OfficeSettingsLoader. Concurrent first calls each start their own loader, and the last
     * success to arrive is the one kept.
     */
    public void loadOfficeSettings(final ResultCallback<SsoOption> callback) {
        if (this.officeSettings != null) {
            if (callback != null) {
                callback.onSuccess(this.officeSettings);
            }

        } else {
            OfficeSettingsLoader loader = new OfficeSettingsLoader();
            loader.load(new ResultCallback<SsoOption>() {
                @Override
                public void onSuccess(SsoOption object) {
                    GroupManager.this.officeSettings = object;
                    if (callback != null) {
                        callback.onSuccess(object);
                    }

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }

                }
            });
        }
    }

    /**
     * Sends one UPDATE_MEMBER_EMAIL_PHONE request for the user, addressed to the signed-in user's
     * org. An empty email or phone is left out of the request, while both off flags are always
     * sent.
     */
    public void updateMemberEmailPhone(User user, String email, boolean disableEmail, String phoneNumber, boolean disableSms, ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_MEMBER_EMAIL_PHONE");
        req.setId(UUID.randomUUID().toString());
        req.setTargetId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.putParam("user_id", user.getUserId());
        if (!TextUtils.isEmpty(email)) {
            req.putParam("email", email);
        }

        req.putParam("email_off", disableEmail);
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putParam("phone_number", phoneNumber);
        }

        req.putParam("sms_off", disableSms);
        Log.d("GroupManager", "updateUserEmailOrPhoneNum: req={}", req);
        this.connection.sendRequest(req, (resp, errorMsg) -> {
            handleUserUpdateResponse(callback, resp, errorMsg);
        });
    }

    /** Sets a contact's email and phone (the invite screens); same request as updateMemberEmailPhone. */
    public void createContact(User user, String email, boolean disableEmail, String phoneNumber, boolean disableSms, ResultCallback<Void> callback) {
        updateMemberEmailPhone(user, email, disableEmail, phoneNumber, disableSms, callback);
    }

    /**
     * Same request as updateMemberEmailPhone, as createContact also sends.
     */
    public void createRelation(User user, String email, boolean disableEmail, String phoneNumber, boolean disableSms, ResultCallback<Void> callback) {
        updateMemberEmailPhone(user, email, disableEmail, phoneNumber, disableSms, callback);
    }

    /** The organization's options (its settings group). */
    public Group2 options() {
        return getGroup();
    }

    /** The organization is the current group. */
    public Group2 getOrganization() {
        return getGroup();
    }

    /**
     * What the org's portal page shows anyone, signed in or not (MockGroup: its support address...): the page of this
     * manager's portal as loadGroup last read it (groupCache); an empty group until it has been read.
     */
    public Group2 getAvailableOptions() {
        String domain = this.domainUrl.startsWith("http") ? this.domainUrl : "https://" + this.domainUrl;
        Group2 page = this.groupCache.get(domain);
        return page != null ? page : new Group2(this.connection, "");
    }

    /**
     * Removing the listener stops a deferred startup load from running after release; once the
     * current group is dropped, getGroup falls back to cachedGroup.
     */
    void release() {
        AppRegistry.getInstance().removeAvailabilityListener(this.networkListener);
        if (this.currentGroup != null) {
            this.currentGroup.clearListeners();
            this.currentGroup = null;
        }

    }

    /**
     * Success carries no value, so the callback gets null; a failure passes the response's code
     * and message.
     */
    private static void handleUserUpdateResponse(ResultCallback<Void> callback, Response resp, String errorMsg) {
        Log.d("GroupManager", "updateUserEmailOrPhoneNum: response={}", resp);
        if (resp.isSuccess()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }

    }

    /**
     * The returned list is empty at return and is filled by parseBots when the response arrives,
     * so callers that need the bots should use the callback. The target is the id of whatever
     * getGroup returns at call time, which is an empty id when no group is known.
     */
    public List<BotUser> fetchBots(final ResultCallback<List<BotUser>> callback) {
        final List<BotUser> list = new ArrayList();
        Request req = new Request("RETRIEVE_LIST");
        req.setId(UUID.randomUUID().toString());
        final String groupId = this.getGroup().getGroupId();
        req.setTargetId(groupId);
        req.putParam("property", "group_bot_users");
        Log.d("GroupManager", "fetchBots: req={}", req);
        this.connection.sendRequest(req, (resp, errorMsg) -> {
            GroupManager.parseBots(groupId, list, callback, resp, errorMsg);
        });
        return list;
    }

    /**
     * Parses the group's office-hour JSON string on each call, producing one OfficeHour per
     * element of the weekdays array, in array order. An empty string, a missing weekdays array or
     * malformed JSON all give an immutable empty list.
     */
    public List<OfficeHour> getOfficeHours() {
        Group2 group = this.getGroup();
        String officeHour = group.getOfficeHour();
        if (!TextUtils.isEmpty(officeHour)) {
            try {
                JSONObject jobj = new JSONObject(officeHour);
                List<OfficeHour> list = new ArrayList(7);
                JSONArray weekDays = jobj.optJSONArray("weekdays");
                Log.d("GroupManager", "getOfficeHours: weekDays={}", weekDays);
                if (weekDays != null) {
                    for(int i = 0; i < weekDays.length(); ++i) {
                        OfficeHour oh = new OfficeHour();
                        JSONObject item = weekDays.optJSONObject(i);
                        oh.setDayOfWeek(item.optString("day_of_week"));
                        oh.setClosed(item.optBoolean("is_close"));
                        oh.setStartTime(item.optString("start_time"));
                        oh.setEndTime(item.optString("end_time"));
                        list.add(oh);
                    }

                    return list;
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged; the method then falls through to the empty
                // result.
                Log.w("GroupManager", "", e);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Never null: while no config has loaded, a new placeholder built from empty strings and true
     * is returned, not stored.
     */
    public AppConfig getAppConfig() {
        return (AppConfig)(this.appConfig != null ? this.appConfig : new AppConfig("", "", "", true));
    }

    /**
     * Prefers the group set by id, then the cached default-domain group, then a new empty group.
     * An expired cached group is still returned, while a reload with no callback refreshes it for
     * later calls; if a default-domain load is already in flight, that reload returns without
     * sending a new request.
     */
    public Group2 getGroup() {
        if (this.currentGroup != null) {
            return this.currentGroup;
        } else if (this.cachedGroup != null) {
            if (this.isCacheExpired()) {
                this.loadGroup(this.domainUrl, false, (ResultCallback)null);
            }

            return this.cachedGroup;
        } else {
            return new Group2(this.connection, "");
        }
    }

    /**
     * Reads the special_days array from the same office-hour JSON as getOfficeHours, with the same
     * empty-list fallbacks.
     */
    public List<SpecialDay> getSpecialHours() {
        Group2 group = this.getGroup();
        String officeHour = group.getOfficeHour();
        if (!TextUtils.isEmpty(officeHour)) {
            try {
                JSONObject jobj = new JSONObject(officeHour);
                List<SpecialDay> list = new ArrayList(7);
                JSONArray specialDays = jobj.optJSONArray("special_days");
                Log.d("GroupManager", "getSpecialHours: specialDays={}", specialDays);
                if (specialDays != null) {
                    for(int i = 0; i < specialDays.length(); ++i) {
                        JSONObject item = specialDays.optJSONObject(i);
                        String date = item.optString("date");
                        // Entries whose date string is exactly "0" are left out; the rest keep
                        // their array order.
                        if (!"0".equals(date)) {
                            SpecialDay sd = new SpecialDay();
                            sd.setDate(date);
                            sd.setClosed(item.optBoolean("is_close"));
                            sd.setStartTime(item.optString("start_time"));
                            sd.setEndTime(item.optString("end_time"));
                            list.add(sd);
                        }
                    }

                    return list;
                }
            } catch (JSONException e) {
                Log.w("GroupManager", "", e);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Sets the current group only when none exists and the id is non-empty; it does not reload the
     * app config or the group page.
     */
    public void setGroupIdIfAbsent(String groupId) {
        if (!TextUtils.isEmpty(groupId) && this.currentGroup == null) {
            this.currentGroup = new Group2(this.connection, groupId, true);
        }

    }

    public SsoOption getSsoOption() {
        return getOfficeSettings();
    }

    /**
     * Never null: a new empty SsoOption stands in until the settings load, and hasOfficeSettings
     * tells the two cases apart.
     */
    public SsoOption getOfficeSettings() {
        return (SsoOption)(this.officeSettings != null ? this.officeSettings : new SsoOption());
    }

    /**
     * True once a group id has been set or a default-domain read has succeeded; when false,
     * getGroup returns an empty group.
     */
    public boolean hasGroup() {
        return this.currentGroup != null || this.cachedGroup != null;
    }

    public boolean hasOfficeSettings() {
        return this.officeSettings != null;
    }

    // ---- the names callers use for the group and its reads ----

    public Group2 getCurrentGroup() {
        return getGroup();
    }

    /** The signed-in user as a member of the org (isOwner: owns the org). */
    public User getUserBinder() {
        return MyProfileInteractorImpl.getInstance().getMyself();
    }

    public Group2 getGroupObject() {
        return getGroup();
    }

    public Group2 getOrgInfo() {
        return getGroup();
    }

    public Group2 getCurrentOrg() {
        return getGroup();
    }

    public Group2 getCurrentUser() {
        return getGroup();
    }

    public Group2 getAccountInfo() {
        return getGroup();
    }

    public Group2 getSettings() {
        return getGroup();
    }

    public Group2 getConfig() {
        return getGroup();
    }

    public Group2 getFeatureConfig() {
        return getGroup();
    }

    public Group2 getOrgConfig() {
        return getGroup();
    }

    public Group2 getUserConfig() {
        return getGroup();
    }

    public Group2 getOrg() {
        return getGroup();
    }

    public void fetchOrg(String domainUrl, ResultCallback<Group2> callback) {
        fetchGroup(domainUrl, callback);
    }

    /** The server's client config of the org: its SSO options in the JSON form SsoHelper.parseSsoOptions reads. */
    public static final class ClientConfig {
        public String ssoConfig;
    }

    /**
     * Copies the sso_config string of whatever group getGroup returns into a new holder on each
     * call.
     */
    public ClientConfig getClientConfig() {
        ClientConfig config = new ClientConfig();
        config.ssoConfig = getGroup().getString("sso_config");
        return config;
    }

    public Group2 getUserSettings() {
        return getGroup();
    }

    /**
     * Goes through setGroupIdIfAbsent, so once a current group exists this call has no effect.
     */
    public void setOrgId(String orgId) {
        setGroupIdIfAbsent(orgId);
    }

    public void fetchMockOrg(ResultCallback<Group2> callback) {
        getDefaultGroupObject(callback);
    }

    public void fetchOfficeHour(ResultCallback<Integer> callback) {
        getOfficeHourStatus(callback);
    }

    /**
     * Looks the org up by the domain given at construction through READ_ORG_BY_DOMAIN rather than
     * loadGroup, so neither cache is touched.
     */
    public void getDefaultGroupObject(ResultCallback<Group2> callback) {
        this.getGroupObject2(this.domainUrl, callback);
    }

    /**
     * Reads the status for the id of the group getGroup returns and hands it on as an int.
     */
    public void getOfficeHourStatus(final ResultCallback<Integer> callback) {
        Log.d("GroupManager", "readOfficeHourStatus: ");
        Request req = new Request("READ_OFFICE_HOUR");
        req.setId(UUID.randomUUID().toString());
        req.setTargetId(this.getGroup().getGroupId());
        Log.d("GroupManager", "readOfficeHourStatus: req={}", req);
        this.connection.sendRequest(req, new ErrorCallback() {
            @Override
            public void onResponse(Response resp, String errorMsg) {
                Log.d("GroupManager", "readOfficeHourStatus(), response={}", resp.toString());
                if (resp.isSuccess()) {
                    // Stays 0 when the reply has no data or the status string is missing or not a
                    // number, since Integer.valueOf throws NumberFormatException in both cases.
                    int status = 0;
                    ResponseData data = resp.getData();
                    if (data != null) {
                        try {
                            status = Integer.valueOf(data.getString("status"));
                        } catch (NumberFormatException e) {
                            Log.w("GroupManager", "", e);
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(status);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }

            }
        });
    }

    /**
     * Resolves a domain to an org id and wraps it in a new Group2; the domain parameter is left
     * out when empty. A success without data gives a group with an empty id, and nothing is
     * cached.
     */
    public void getGroupObject2(String domainUrl, final ResultCallback<Group2> callback) {
        Log.d("GroupManager", "getGroupObject(), domain={}", domainUrl);
        Request req = new Request("READ_ORG_BY_DOMAIN");
        req.setId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domainUrl)) {
            req.putParam("domain", domainUrl);
        }

        this.connection.sendRequest(req, new ErrorCallback() {
            @Override
            public void onResponse(Response resp, String errorMsg) {
                Log.d("GroupManager", "getGroupObject(), response={}", resp.toString());
                if (resp.isSuccess()) {
                    ResponseData data = resp.getData();
                    if (data != null) {
                        String orgId = data.getString("org_id");
                        Group2 group = new Group2(GroupManager.this.connection, orgId);
                        if (callback != null) {
                            callback.onSuccess(group);
                        }
                    } else if (callback != null) {
                        callback.onSuccess(new Group2(GroupManager.this.connection, ""));
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }

            }
        });
    }

    public Group2 getPreferences() {
        return getGroup();
    }

    /** How people sign up to the org: the org's own signup page, if it has one. */
    public static final class SignupConfig {
        public final String signupUrl;

        SignupConfig(String signupUrl) {
            this.signupUrl = signupUrl;
        }
    }

    /**
     * Built from the signup URL of the group getGroup returns, on each call.
     */
    public SignupConfig getSignupConfig() {
        return new SignupConfig(getGroup().getSignupUrl());
    }

    /**
     * Set only through setCurrentBinder; getCurrentBinder returns a new empty UserBinder while
     * this is null.
     */
    private app.model2.UserBinder currentBinder;

    /** The chat open now (BinderUtil.prepareBinder); an empty one while none is. */
    public app.model2.UserBinder getCurrentBinder() {
        return currentBinder != null ? currentBinder : new app.model2.UserBinder();
    }

    public void setCurrentBinder(app.model2.UserBinder binder) {
        currentBinder = binder;
    }
}
