/*
 * Keeps the signed-in user's profile state on top of the SDK client, as a lazily created
 * singleton. Once a user object id exists, connect() subscribes to user events and to the user's
 * tag list and fetches the user role. User events arrive in handleUserUpdated, which picks a
 * branch by event name and then notifies listeners, refreshes the role, resubscribes tags or
 * toggles the core manager's connection. Tags live in tagMap, filled by the first list response
 * and patched by later ADD and DELETE updates. Most public methods build one Request with a random
 * id and route its response to a static handler or an ApiCallbacks adapter.
 */
package app.interactor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.callbacks.ApiCallbacks;
import core.AppContext;
import app.callbacks.InitialsCallback;
import app.client.SdkClient;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.model2.BaseObject;
import app.model2.Board;
import app.model2.ChatConfig;
import app.model2.GroupMember;
import app.model2.GuestRole;
import app.model2.Group2;
import app.model2.User;
import app.model2.UserBinder;
import app.util.array.ListenerSet;
import app.workspace.MepCoreManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-user state lives in instance fields and is dropped with the instance in release(). The
 * static application and preferences fields are set by init() and outlive any single instance.
 */
public class MyProfileInteractorImpl implements MyProfileInteractor {

    private static final String TAG = "MyProfileInteractorImpl";

    /**
     * Serves both as the property named in the tag list subscription request and as the list key
     * read from its responses.
     */
    private static final String PROPERTY_TAGS = "tags";

    /**
     * Tag key whose value is an integer stored as text, written by
     * updateDefaultNotificationSettings and parsed by getDefaultNotificationSettings.
     */
    private static final String KEY_DEFAULT_NOTIFICATION_SETTINGS = "default_notification_settings";
    /**
     * Tag key whose value is "true" or "false", written by hideFlowWelcomePage and read by
     * shouldShowFlowWelcomePage.
     */
    private static final String KEY_HIDE_FLOW_WELCOME_PAGE = "hide_flow_welcome_page";

    /**
     * Key inside the "mock_org_cache" SharedPreferences file that holds the last org tags JSON. It
     * has the same text as PROPERTY_TAGS but lives in a different store.
     */
    private static final String BUFFER_TAGS = "tags";

    /**
     * Volatile so the double-checked locking in getInstance() publishes a fully built object.
     * release() sets it back to null.
     */
    private static volatile MyProfileInteractor instance;
    private static Application application;
    /**
     * Stays null until init() runs, and while it is null cacheOrgTags() writes nothing and
     * toJson() has no signed-out fallback.
     */
    private static SharedPreferences preferences;
    /**
     * Taken from AppContext once, in the constructor, and used by every instance method except
     * checkIfAIServerDeployed().
     */
    private final SdkClient sdk;

    /**
     * Guarded by the instance monitor: notifications iterate it inside synchronized (this), and
     * add, remove and release() are synchronized methods.
     */
    private List<MyProfileListener> userListeners;
    /**
     * Request ids of SUBSCRIBE_USER subscriptions. unsubscribeAll() walks this list and then
     * empties it.
     */
    private List<String> subscriptionIds;
    private final HashMap<String, ChatMessage> tagMap;
    /**
     * Maps a meet session key to the request id used to subscribe it, so unsubscribeMeetRoom() can
     * find the id again from the key alone.
     */
    private Map<String, String> meetRoomKeys;

    /**
     * Null until the first USER_LOADING or USER_LOAD_COMPLETE event sets it.
     */
    private MyProfileInteractor.LoadState loadState;
    /**
     * Null until a role response arrives or getUserRole() builds a default. release() clears it.
     */
    private GuestRole userRole;
    /**
     * Id of the active tag list subscription. Null or empty means there is none.
     */
    private String tagsRequestId;
    /**
     * Stops connect() from subscribing twice. Only unsubscribeAll() sets it back to false.
     */
    private boolean subscribed;
    /**
     * Group returned by loadSettings(). getOrgId() falls back to it only while the SDK has no user
     * object id.
     */
    private Group2 mockOrg;
    /**
     * Cached profile object that getOrganization() rebuilds whenever the SDK's user id changes.
     */
    private ChatConfig currentUser;
    /**
     * Listeners for tag changes, notified from onTagsUpdated without taking the instance lock.
     */
    private Set<UserListener> tagListeners = new ListenerSet<>();
    /**
     * Listeners for role changes, notified on USER_ROLE_UPDATED events.
     */
    private Set<BinderCallback> roleListeners = new ListenerSet<>();
    /**
     * Each entry is completed with null and then the list is cleared when a SUBCRIBE_ORG_CHANGED
     * event arrives, whatever its success flag.
     */
    private List<ResultCallback<Void>> pendingCallbacks = new ArrayList<>();

    /**
     * Runs for an EMAIL_VERIFY_CHANGED event whose is_verified flag is true. It calls
     * onOrgUpToDate on every profile listener under the instance lock, so a concurrent add or
     * remove cannot change the list during the loop.
     */
    private void notifyEmailVerified() {
        synchronized (this) {
            for (MyProfileListener listener : userListeners) {
                listener.onOrgUpToDate();
            }
        }
    }

    /**
     * Null means no answer has come back yet. isAIServerDeployed() reads null as true.
     */
    private Boolean aiDeployed = null;

    /**
     * Moves to UPGRADING and then UPGRADE_COMPLETED as the matching user events arrive.
     */
    private UpgradeState upgradeState = UpgradeState.NONE;

    /**
     * Private, so getInstance() is the only way to build one. It needs a non-null SDK client,
     * because the log call below reads the user id from it straight away.
     */
    private MyProfileInteractorImpl() {
        sdk = AppContext.getSdkClient();
        Log.d(TAG, "MyProfileInteractorImpl: current user id = {}", sdk.getUserObjectId());
        userListeners = new ArrayList<>();
        subscriptionIds = new ArrayList<>();
        // Keyed by tag key. LinkedHashMap keeps insertion order for getUserTags().
        tagMap = new LinkedHashMap<>();
        meetRoomKeys = new HashMap<>();
    }

    private void createDefaultNotificationTag(int value, ResultCallback<Void> callback) {
        Log.d(TAG, "updateDefaultNotificationSettings: create new tag");
        // The integer is stored as its decimal text, so 3 becomes "3".
        // getDefaultNotificationSettings() turns it back into 3.
        createUserTag(KEY_DEFAULT_NOTIFICATION_SETTINGS, String.valueOf(value), callback);
    }

    /**
     * Update handler for the SUBSCRIBE_USER subscription. A failed response, empty content or a
     * missing event list does nothing. Otherwise the events run in list order, each one picking a
     * branch by its "name" value, and unknown names are skipped.
     */
    private void handleUserUpdated(Response response) {
        if (response == null) {
            Log.w(TAG, "handleUserUpdated(), no response content!");
            return;
        }

        if (response.isSuccess()) {
            ResponseData data = response.getContent();
            if (data == null) {
                return;
            }

            String action;
            List<ResponseData> events = data.getList("event");
            if (events != null) {
                for (ResponseData evt : events) {
                    action = evt.getString("name");
                    if ("EMAIL_VERIFY_CHANGED".equals(action)) {
                        boolean verified = evt.getBoolean("is_verified");
                        if (verified) {
                            notifyEmailVerified();
                        }
                    } else if ("USER_LOCAL_UPDATED".equals(action)) {
                        notifyLocalUserUpdated();
                    } else if ("SUBCRIBE_ORG_CHANGED".equals(action)) {
                        // The flag gates only the listener notification. The pending callbacks
                        // below are completed either way.
                        boolean success = evt.getBoolean("is_successed");
                        if (success) {
                            synchronized (this) {
                                for (MyProfileListener listener : userListeners) {
                                    listener.onUserLoadCompleted();
                                }
                            }
                        }
                        if (pendingCallbacks.size() > 0) {
                            for (ResultCallback<Void> cb : pendingCallbacks) {
                                if (cb != null) {
                                    cb.onCompleted(null);
                                }
                            }
                            pendingCallbacks.clear();
                        }
                    } else if ("USER_PERSONAL_MEET_ROOM_UPDATED".equals(action)) {
                        // Unsubscribing first removes the session key from meetRoomKeys, so the
                        // following subscribeMeetRoom() registers a new request id for the same
                        // key.
                        final UserBinder user = getPersonalMeetRoom();
                        // With no personal room key stored on the user, the event changes nothing.
                        if (user != null) {
                            unsubscribeMeetRoom(user.getMeetSessionKey());
                            subscribeMeetRoom(user.getMeetSessionKey(), new ResultCallback<Board>() {
                                @Override
                                public void onError(int errCode, String errMsg) {
                                    Log.e(TAG, "subscribeMeetRoom: errorCode={}, message={}", errCode, errMsg);
                                }

                                @Override
                                public void onCompleted(Board room) {
                                    notifyMeetRoomUpdated(room);
                                }
                            });
                        }
                    } else if ("USER_UPGRADING".equals(action)) {
                        notifyUpgrading();
                    } else if ("USER_UPGRADE_COMPLETE".equals(action)) {
                        // getInstance() also runs connect(), so this line can start the
                        // subscriptions if they are not active yet. The org id is pushed to the
                        // group manager before upgrade listeners hear about it.
                        MepCoreManager.getInstance().getGroupManager().setOrgId(getInstance().getOrgId());
                        notifyUpgradeCompleted();
                    } else if ("ORG_UPTODATE".equals(action)) {
                        notifyOrgUptodate();
                    } else if ("USER_ROLE_UPDATED".equals(action)) {
                        // The role is fetched again only when one is already cached.
                        // retrieveUserRole() is asynchronous, so the listeners below get the value
                        // held now, not the one the new request will return.
                        if (userRole != null) {
                            retrieveUserRole();
                        }
                        for (BinderCallback cb : roleListeners) {
                            cb.onBinderChanged(userRole);
                        }
                    } else if ("USER_LOADING".equals(action)) {
                        // Load state becomes LOADING before the core manager disconnects.
                        notifyUserLoading();
                        MepCoreManager.getInstance().disconnect();
                    } else if ("USER_LOAD_COMPLETE".equals(action)) {
                        // A completed load fetches the role again and replaces the tag
                        // subscription, because subscribeTags() drops the old one first. It then
                        // reconnects the core manager and marks the load complete.
                        retrieveUserRole();
                        subscribeTags();
                        MepCoreManager.getInstance().reconnect();
                        notifyUserLoadCompleted();
                    }
                }
            }
        }
    }

    /**
     * Reply handler for retrieveUserRole(). On success with content it replaces userRole with one
     * built from the data and the profile's owner flag. A failure, or success with no content,
     * leaves the previous role in place.
     */
    private void onUserRoleRetrieved(Response response, String requestId) {
        Log.d(TAG, "retrieve user role: response={}", response);
        if (response.isSuccess()) {
            ResponseData data = response.getContent();
            if (data == null) {
                return;
            }

            // getOrganization() returns a ChatConfig, which is used here as a User to read the
            // owner flag.
            User org = getOrganization();
            boolean owner = org != null && org.isOwner();
            userRole = GuestRole.create(data, owner);
            Log.d(TAG, "retrieve user role, " + userRole);
        } else {
            Log.i(TAG, "retrieve user role failed!");
        }
    }

    /**
     * Fills tagMap from the first response of the tag subscription. Entries without an id are
     * skipped. A new entry replaces an existing one with the same key only when its timestamp is
     * strictly newer: with a stored timestamp of 200, a new 150 or 200 is dropped and a new 250
     * replaces it.
     */
    private void onTagsRetrieved(ResponseData data) {
        if (data == null) {
            return;
        }

        Log.d(TAG, "onTagsRetrieved: data={}", data);
        List<ResponseData> tags = data.getList(PROPERTY_TAGS);
        for (ResponseData tag : tags) {
            String itemId = tag.getString("id");
            if (TextUtils.isEmpty(itemId)) {
                continue;
            }

            final ChatMessage item = new ChatMessage();
            item.setId(itemId);
            item.setObjectId(sdk.getUserObjectId());
            String key = item.getKey();
            if (tagMap.containsKey(key)) {
                ChatMessage origin = tagMap.get(key);
                // A null stored value counts as timestamp 0, so any positive timestamp replaces
                // it.
                long ts = (origin == null) ? 0 : origin.getTimestamp();
                if (item.getTimestamp() <= ts) {
                    continue;
                }
            }

            tagMap.put(key, item);
        }
    }

    /**
     * Writes the JSON to preferences only when init() has run, the JSON is non-null and it differs
     * from what is already cached. A null JSON keeps the old cache. apply() stores the change
     * without waiting for the disk write.
     */
    private void cacheOrgTags(String json) {
        if (preferences != null) {
            String cached = preferences.getString(BUFFER_TAGS, null);
            if (json != null && !json.equals(cached)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(BUFFER_TAGS, json);
                editor.apply();
            }
        }
    }

    /**
     * Only error code 400 counts as not deployed, so success and every other error code count as
     * deployed. The result is kept in aiDeployed for isAIServerDeployed().
     */
    private void onAiDeploymentChecked(Function1<Boolean, Unit> callback, Response response, String requestId) {
        boolean deployed = response.getErrorCode() != 400;
        // The assignment inside the log argument is what stores the result in aiDeployed, so the
        // log call can't be removed without moving that assignment out.
        Log.d(TAG, "checkIfAIServerDeployed: deployed? {}", aiDeployed = deployed);
        if (callback != null) {
            callback.invoke(deployed);
        }
    }

    /**
     * On success the callback gets the "invitation_token" field, or null when the response has no
     * content. On failure it gets the error code and message.
     */
    private static void onInviteTokenCreated(ResultCallback<String> callback, Response response, String requestId) {
        Log.d(TAG, "createInviteToken: response={}");
        if (response.isSuccess()) {
            ResponseData data = response.getContent();
            String token = data != null ? data.getString("invitation_token") : null;
            if (callback != null) {
                callback.onCompleted(token);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Scans every stored tag until one has a matching id, so the cost grows with the number of
     * tags. An empty or null id returns null without scanning.
     */
    private ChatMessage findTagById(String itemId) {
        if (!TextUtils.isEmpty(itemId)) {
            for (ChatMessage item : tagMap.values()) {
                if (item.getId().equals(itemId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Runs for ORG_UPTODATE events and calls onUserUpdated on each profile listener under the
     * instance lock.
     */
    private void notifyOrgUptodate() {
        synchronized (this) {
            for (MyProfileListener listener : userListeners) {
                listener.onUserUpdated();
            }
        }
    }

    /**
     * Reply handler for disconnect(); it only logs.
     */
    private static void onActionTimeUpdated(Response response, String requestId) {
        Log.d(TAG, "updateActionAccessTime: response={}", response);
    }

    /**
     * Update handler of the tag subscription. Entries without an id are skipped. DELETE removes a
     * known tag by key and reports it through onUserRemoved. ADD is applied only when no stored
     * tag has that id, follows the same newer-timestamp rule as onTagsRetrieved, and then reports
     * through onUserUpdated. UPDATE on a known tag passes the stored object to onUserAdded and
     * leaves the map as it is.
     */
    private void onTagsUpdated(ResponseData data) {
        if (data == null) {
            return;
        }

        Log.d(TAG, "onTagsUpdated: data={}", data);
        String itemId, action;
        List<ResponseData> tags = data.getList(PROPERTY_TAGS);
        for (ResponseData tag : tags) {
            itemId = tag.getString("id");
            action = tag.getString("operation");
            if (TextUtils.isEmpty(itemId)) {
                continue;
            }

            final ChatMessage item = findTagById(itemId);
            if ("DELETE".equals(action)) {
                if (item != null) {
                    tagMap.remove(item.getKey());
                    for(UserListener listener : tagListeners) {
                        listener.onUserRemoved(item);
                    }
                }
            } else if ("ADD".equals(action)) {
                if (item == null) {
                    final ChatMessage item2 = new ChatMessage();
                    item2.setObjectId(sdk.getUserObjectId());
                    item2.setId(itemId);
                    String key = item2.getKey();
                    if (tagMap.containsKey(key)) {
                        ChatMessage origin = tagMap.get(key);
                        long ts = (origin == null) ? 0 : origin.getTimestamp();
                        if (item2.getTimestamp() <= ts) {
                            // An older or equal timestamp skips both the map write and the
                            // listener calls.
                            continue;
                        }
                    }
                    tagMap.put(key, item2);
                    for(UserListener listener : tagListeners) {
                        listener.onUserUpdated(item2);
                    }
                }
            } else if ("UPDATE".equals(action) && item != null) {
                Log.d(TAG, "Tag update and current decice tag key is " + item.getKey() + "tag value is " + item.getValue());
                for(UserListener listener : tagListeners) {
                    listener.onUserAdded(item);
                }
            }
        }
    }

    /**
     * On success the callback gets the "token" field, or null when there is no content.
     */
    private static void onJwtCreated(ResultCallback<String> callback, Response response, String requestId) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getContent();
            String jwt = data != null ? data.getString("token") : null;
            if (callback != null) {
                callback.onCompleted(jwt);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Runs for USER_LOCAL_UPDATED events and calls onUserOrgUpdated on each profile listener.
     */
    private void notifyLocalUserUpdated() {
        synchronized (this) {
            for(MyProfileListener listener : userListeners) {
                listener.onUserOrgUpdated();
            }
        }
    }

    /**
     * Static, so it reads the SDK from AppContext and throws if there is none. An empty uuid fails
     * at once with error 400 and sends nothing. Otherwise it asks for a JWT for the current user,
     * with the given expire value and the uuid as payload.
     */
    public static void createJwt(long expire, String uuid, final ResultCallback<String> callback) {
        SdkClient sdk = AppContext.getSdkClient();
        if (sdk == null) {
            throw new IllegalStateException("createJWT The SDK must not be null");
        }
        if (TextUtils.isEmpty(uuid)) {
            if (callback != null) {
                callback.onError(400, "invalid payload");
            }
            return;
        }

        Request req = new Request("CREATE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("expire", expire);
        req.addDataItem("payload", uuid);
        sdk.sendRequest(req, (response, requestId) -> {
            onJwtCreated(callback, response, requestId);
        });
    }

    /**
     * The state is set before listeners run, so a listener that calls getLoadState() already sees
     * LOAD_COMPLETE. Each profile listener gets onUserLoading.
     */
    private void notifyUserLoadCompleted() {
        Log.d(TAG, "notifyUserLoadCompleted: ");
        loadState = LoadState.LOAD_COMPLETE;
        synchronized (this) {
            for(MyProfileListener listener : userListeners) {
                listener.onUserLoading();
            }
        }
    }

    /**
     * Sends an anonymous query with no object id. The domain parameter is added only when orgId is
     * non-empty, and the result goes to onInvitationDecoded.
     */
    public static void decodeInvitationToken(final String orgId, final String token, final ResultCallback<GroupMember> callback) {
        SdkClient sdk = AppContext.getSdkClient();
        if (sdk == null) {
            throw new IllegalStateException("decodeInvitationToken The SDK must not be null");
        }

        Request req = new Request("ANONYMOUS_QUERY_GROUP_BY_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(orgId)) {
            req.addParam("domain", orgId);
        }
        req.addDataItem("token", token);
        Log.d(TAG, "decodeInvitationToken: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            onInvitationDecoded(callback, response, requestId);
        });
    }

    /**
     * Sets LOADING before notifying, then calls onUserUpgradeCompleted on each profile listener.
     */
    private void notifyUserLoading() {
        Log.d(TAG, "notifyUserLoading: ");
        loadState = LoadState.LOADING;
        synchronized (this) {
            for(MyProfileListener listener : userListeners) {
                listener.onUserUpgradeCompleted();
            }
        }
    }

    /**
     * On success the callback gets the "qr_token" field, or null when there is no content.
     */
    private static void onQrTokenCreated(ResultCallback<String> callback, Response response, String requestId) {
        Log.d(TAG, "createQRToken: response={}");
        if (response.isSuccess()) {
            ResponseData data = response.getContent();
            String token = data != null ? data.getString("qr_token") : null;
            if (callback != null) {
                callback.onCompleted(token);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Sets UPGRADE_COMPLETED before notifying, then calls onEmailVerified on each profile
     * listener.
     */
    private void notifyUpgradeCompleted() {
        upgradeState = UpgradeState.UPGRADE_COMPLETED;
        synchronized (this) {
            for(MyProfileListener listener : userListeners) {
                listener.onEmailVerified();
            }
        }
    }

    /**
     * On success with content it builds a GroupMember from "group_id" and "group_user_id". With no
     * content the callback gets null.
     */
    private static void onInvitationDecoded(final ResultCallback<GroupMember> callback,
                                            Response response, String requestId) {
        Log.d(TAG, "decodeInvitationToken: response={}", response);
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getContent();
            GroupMember member = null;
            if (data != null) {
                final String orgId = data.getString("group_id");
                final String token = data.getString("group_user_id");
                member = new GroupMember(orgId, token);
            }
            if (callback != null) {
                callback.onCompleted(member);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Sets UPGRADING before notifying, so getUpgradeState() matches what listeners were told.
     */
    private void notifyUpgrading() {
        upgradeState = UpgradeState.UPGRADING;
        synchronized (this) {
            for(MyProfileListener listener : userListeners) {
                listener.onUserUpgrading();
            }
        }
    }

    /**
     * Builds one GroupMember per "group_bot_users" entry, with the entry's id and the current org
     * id as object id. A missing list gives the callback an empty list rather than an error.
     */
    private void onBotsFetched(final ResultCallback<List<GroupMember>> callback,
                               Response response, String requestId) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<GroupMember> bots = new ArrayList<>();

            ResponseData data = response.getContent();
            List<ResponseData> items = data.getList("group_bot_users");
            if (items != null) {
                for (ResponseData item : items) {
                    final String itemId = item.getString("id");
                    GroupMember bot = new GroupMember();
                    bot.setId(itemId);
                    bot.setObjectId(getOrgId());
                    bots.add(bot);
                }
            }
            if (callback != null) {
                callback.onCompleted(bots);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Static like createJwt: it throws without an SDK and sends GET_ACCESS_TOKEN for the current
     * user. The reply goes to onAccessTokenReceived.
     */
    public static void generateAccessToken(final ResultCallback<String> callback) {
        SdkClient sdk = AppContext.getSdkClient();
        if (sdk == null) {
            throw new IllegalStateException("generateAccessToken The SDK must not be null");
        }

        Request req = new Request("GET_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        sdk.sendRequest(req, (response, requestId) -> {
            onAccessTokenReceived(callback, response, requestId);
        });
    }

    /**
     * Creates the singleton with double-checked locking on the class. It calls connect() on every
     * access, which does nothing once subscribed but starts the subscriptions when a user id has
     * appeared since the last call.
     */
    public static MyProfileInteractor getInstance() {
        if (instance == null) {
            synchronized (MyProfileInteractorImpl.class) {
                if (instance == null) {
                    instance = new MyProfileInteractorImpl();
                }
            }
        }
        instance.connect();
        return instance;
    }

    /**
     * Must run before any caching can happen. It keeps the Application and opens the private
     * "mock_org_cache" preferences file that cacheOrgTags() and toJson() use.
     */
    public static void init(Application application) {
        MyProfileInteractorImpl.application = application;
        preferences = MyProfileInteractorImpl.application.getSharedPreferences("mock_org_cache", Context.MODE_PRIVATE);
    }

    /**
     * Replaces any earlier tag subscription, so there is at most one tag request id at a time. The
     * new id is stored in tagsRequestId as it is assigned, so unsubscribeTags() can find it later.
     */
    private void subscribeTags() {
        if (!TextUtils.isEmpty(tagsRequestId)) {
            unsubscribeTags();
        }

        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(tagsRequestId = UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", PROPERTY_TAGS);
        Log.d(TAG, "retrieveTags: req={}", req);
        // The handler is keyed by the same id as the request. onResponse loads the full
        // list, and onUpdate applies later changes.
        sdk.registerSubscription(tagsRequestId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String callId) {
                if (response.isSuccess()) {
                    onTagsUpdated(response.getContent());
                } else {
                    Log.e(TAG, "retrieveTags: response={}", response);
                }
            }

            @Override
            public void onResponse(Response response, String callId) {
                if (response.isSuccess()) {
                    onTagsRetrieved(response.getContent());
                }
            }
        });

        // The handler is registered before the request goes out, so it is in place for any
        // response to it.
        sdk.subscribe(req);
    }

    /**
     * Fire-and-forget fetch: userRole changes only later, when onUserRoleRetrieved handles the
     * reply.
     */
    private void retrieveUserRole() {
        Request req = new Request("GET_USER_ROLE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        Log.d(TAG, "retrieve user role: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            onUserRoleRetrieved(response, requestId);
        });
    }

    /**
     * Each call opens another user event subscription and records its id for unsubscribeAll().
     * Repeats are prevented only by the subscribed flag in connect().
     */
    private void subscribeUser() {
        Request req = new Request("SUBSCRIBE_USER");
        final String requestId = UUID.randomUUID().toString();
        sdk.registerSubscription(requestId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String callId) {
                handleUserUpdated(response);
            }
            @Override
            public void onResponse(Response response, String callId) {
                Log.d(TAG, "subscribeUser response={}", response);
            }
        });

        req.setRequestId(requestId);
        req.setSubscribe(true);
        req.setObjectId(sdk.getUserObjectId());
        Log.d(TAG, "subscribe(), req={}", req);
        sdk.subscribe(req);
        subscriptionIds.add(requestId);
    }

    /**
     * On success the callback gets the "access_token" field, or null when there is no content.
     */
    private static void onAccessTokenReceived(final ResultCallback<String> callback,
                                              Response response, String requestId) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getContent();
            String token = data != null ? data.getString("access_token") : null;
            if (callback != null) {
                callback.onCompleted(token);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Resets subscribed first, so a later connect() subscribes again. For each recorded id it
     * sends UNSUBSCRIBE_USER with no reply handler and drops the local handler. The tag and meet
     * room subscriptions are left alone.
     */
    private void unsubscribeAll() {
        Log.d(TAG, "unsubscribe");
        subscribed = false;
        for (String requestId : subscriptionIds) {
            if (!TextUtils.isEmpty(requestId)) {
                Request req = new Request("UNSUBSCRIBE_USER");
                req.setRequestId(requestId);
                sdk.sendRequest(req, null);
                sdk.unsubscribe(requestId);
            }
        }
        subscriptionIds.clear();
    }

    /**
     * On success the callback gets the "user_id" field. A success with no content calls neither
     * onCompleted nor onError.
     */
    private static void onAnonymousUserReceived(final ResultCallback<String> callback,
                                                Response response, String requestId) {
        Log.d(TAG, "getAnonymousUser: response={}", response);
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getContent();
            if (data != null) {
                String phoneNumber = data.getString("user_id");
                if (callback != null) {
                    callback.onCompleted(phoneNumber);
                }
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Removes only the local handler for the tag subscription; no request is sent. It then clears
     * the id so subscribeTags() knows there is nothing to drop.
     */
    private void unsubscribeTags() {
        if (!TextUtils.isEmpty(tagsRequestId)) {
            sdk.unsubscribe(tagsRequestId);
            tagsRequestId = null;
        }
    }

    /**
     * The callback gets null on success, or the error code and message on failure.
     */
    private static void onBadgeCleared(final ResultCallback<Void> callback,
                                                Response response, String requestId) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Reads "file_path" from the nested "properties" object. If the content or that object is
     * missing, the callback gets null on success.
     */
    private static void onFilePathReceived(final ResultCallback<String> callback,
                                                Response response, String requestId) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getContent();
            String filePath = null;
            if (data != null) {
                ResponseData props = data.getObject("properties");
                if (props != null) {
                    filePath = props.getString("file_path");
                }
            }
            if (callback != null) {
                callback.onCompleted(filePath);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Static: it throws without an SDK and sends the whole id list in one request for the current
     * user.
     */
    public static void clearUserboardUnreadBadge(List<String> userboardIds, final ResultCallback<Void> callback) {
        SdkClient sdk = AppContext.getSdkClient();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Request req = new Request("USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("userboard_ids", userboardIds);
        sdk.sendRequest(req, (response, requestId) -> {
            onBadgeCleared(callback, response, requestId);
        });
    }

    /**
     * Same success and failure mapping as onBadgeCleared, but keyed on isSuccess() rather than on
     * the status value.
     */
    private static void onKeepAliveSent(final ResultCallback<Void> callback,
                                        Response response, String requestId) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    public void addUserListener(UserListener listener) {
        // These listeners are the ones onTagsUpdated notifies.
        tagListeners.add(listener);
    }

    @Override
    public int getStatus() {
        // Reads from the object getOrganization() returns, which is rebuilt whenever the user
        // changes.
        return getOrganization().getSignatureStyle();
    }

    @Override
    public boolean isLoaded() {
        // Answers from hasSignature() on the current profile object.
        return getOrganization().hasSignature();
    }

    /**
     * Reads the "personal_room" property of the current user object from the SDK. It returns a new
     * UserBinder for each call, or null when the property is empty.
     */
    @Override
    public UserBinder getPersonalMeetRoom() {
        String meetKey = sdk.getProperty(sdk.getUserObjectId(), "", "personal_room");
        UserBinder item = null;
        if (!TextUtils.isEmpty(meetKey)) {
            item = new UserBinder();
            item.setId(meetKey);
            item.setObjectId(sdk.getUserObjectId());
        }
        return item;
    }

    @Override
    public String getLegalName() {
        return getOrganization().getLegalName();
    }

    /**
     * Sent without an object id, unlike most requests here. The reply goes to onKeepAliveSent.
     */
    @Override
    public void sendKeepAlive(final ResultCallback<Void> callback) {
        Request req = new Request("USER_KEEP_ALIVE");
        req.setRequestId(UUID.randomUUID().toString());
        Log.v(TAG, "sendKeepAlive(), req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            onKeepAliveSent(callback, response, requestId);
        });
    }

    /**
     * A failed fetch clears mockOrg, so getOrgId() stops using a stale mocked id. A successful
     * fetch stores the org and caches its tags for signed-out reads in toJson().
     */
    @Override
    public void loadSettings(String clientId, final ResultCallback<Group2> callback) {
        // The field is set in the constructor, so this check fails only if the SDK client was null
        // then.
        if (sdk == null) {
            throw new IllegalStateException("fetchMockOrgId The SDK must not be null");
        }

        MepCoreManager.getInstance().getGroupManager().fetchMockOrg(new ResultCallback<Group2>() {
            @Override
            public void onError(int errCode, String errMsg) {
                mockOrg = null;
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }

            @Override
            public void onCompleted(Group2 group) {
                mockOrg = group;
                // cache mocked org tags
                cacheOrgTags(mockOrg.getGroupTags());
                if (callback != null) {
                    callback.onCompleted(mockOrg);
                }
            }
        });
    }

    /**
     * An empty url completes with null and sends nothing. Otherwise the file path comes back
     * through onFilePathReceived.
     */
    @Override
    public void readAppResource(final String url, final ResultCallback<String> callback) {
        if (TextUtils.isEmpty(url)) {
            Log.i(TAG, "readAppResource: <url> must not be empty!");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        Request req = new Request("READ_APP_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("url", url);
        Log.d(TAG, "readAppResource: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            onFilePathReceived(callback, response, requestId);
        });
    }

    /**
     * Rebuilds the cached object when there is none or when its user id differs from the SDK's
     * user object id, for example after signing in as another user. Objects.equals lets a null id
     * on either side compare without error.
     */
    @Override
    public ChatConfig getOrganization() {
        if (currentUser == null || !Objects.equals(currentUser.getUserId(), sdk.getUserObjectId())) {
            Log.d(TAG, "getCurrentUser: generate user object");
            currentUser = new ChatConfig();
            currentUser.setObjectId(sdk.getUserObjectId());
        }
        return currentUser;
    }

    /**
     * The request targets the org id from getOrgId(), not the user object id.
     */
    @Override
    public void createInviteToken(final ResultCallback<String> callback) {
        if (sdk == null) {
            throw new IllegalStateException("createInviteToken The SDK must not be null");
        }
        Log.i(TAG, "createInviteToken: ");
        Request req = new Request("CREATE_UPDATE_INVITATION_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getOrgId());
        Log.d(TAG, "createInviteToken: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            onInviteTokenCreated(callback, response, requestId);
        });
    }

    @Override
    public String getOrgName() {
        return getOrganization().getOrgName();
    }

    /**
     * An empty key or value fails with error 400 and sends nothing. The tag goes out as a one-item
     * JSON list. If building the JSON throws, the error is only logged and the request still goes
     * out. tagMap is not changed here; only the tag subscription handlers change it.
     */
    @Override
    public void createUserTag(String key, String tagValue, final ResultCallback<Void> callback) {
        Log.d(TAG, "createUserTag(), key={}, value={}", key, tagValue);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(tagValue)) {
            if (callback != null) {
                callback.onError(400, "createUserTag Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }
        Request req = new Request("USER_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        List<JSONObject> tags = new ArrayList<>();
        JSONObject item = new JSONObject();
        try {
            item.put("key", key);
            item.put("value", tagValue);
            tags.add(item);
            req.addDataItem("tags", tags);
        } catch (JSONException e) {
            Log.d(TAG, "", e);
        }
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    /**
     * Sends UPDATE_ME with only the timezone field, even when it is null.
     */
    @Override
    public void updateUserTimeZone(String timezone, final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("timezone", timezone);
        Log.d(TAG, "updateUserTimeZone(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    /**
     * When signed in, it reads the "org_tags" property of the user object and refreshes the cache
     * with it. When signed out, it falls back to the cached copy, if init() ran. It returns null
     * when there is no JSON or when it fails to parse.
     */
    @Override
    public JSONObject toJson() {
        String orgJson = null;
        if (!TextUtils.isEmpty(sdk.getUserObjectId())) {
            String scope = sdk.getUserObjectId();
            orgJson = sdk.getProperty(scope, "", "org_tags");
            cacheOrgTags(orgJson);
        } else if (preferences != null) {
            orgJson = preferences.getString(BUFFER_TAGS, null);
            Log.i(TAG, "getOrgTags: use cache");
        }

        Log.d(TAG, "getOrgTags(), json={}", orgJson);
        try {
            if (!TextUtils.isEmpty(orgJson)) {
                return new JSONObject(orgJson);
            }
        } catch (JSONException e) {
            Log.d(TAG, "", e);
        }
        return null;
    }

    /**
     * A null item fails with error 400. Otherwise it sends the tag id; removal from tagMap waits
     * for the subscription's DELETE update.
     */
    @Override
    public void deleteUserTag(ChatMessage item, final ResultCallback<Void> callback) {
        if (item == null) {
            if (callback != null) {
                callback.onError(400, "deleteUserTag Invalid request");
            }
            Log.w(TAG, "deleteUserTag invalid key or tagValue");
            return;
        }

        Request req = new Request("USER_DELETE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("usertag_id", item.getId());
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    /**
     * The argument is sent as the "language" field, and only when non-empty. An empty argument
     * still sends UPDATE_ME with no fields.
     */
    @Override
    public void updateAvatar(String orgName, final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        if (!TextUtils.isEmpty(orgName)) {
            req.addDataItem("language", orgName);
        }
        Log.d(TAG, "updateUserLanguage(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public void removeUserListener(UserListener listener) {
        // Removes a listener from the set that onTagsUpdated notifies.
        tagListeners.remove(listener);
    }

    @Override
    public void addBinderCallback(BinderCallback callback) {
        // Added callbacks receive userRole whenever a USER_ROLE_UPDATED event arrives.
        roleListeners.add(callback);
    }

    /**
     * Updates the tag when it exists and creates it otherwise. The value is always "true" or
     * "false", which shouldShowFlowWelcomePage() parses back.
     */
    @Override
    public void hideFlowWelcomePage(boolean hide) {
        Log.d(TAG, "hideFlowWelcomePage: hide={}", hide);
        // Looks only in the local tagMap, so before the first tag list arrives it takes the create
        // path even if the server already has the tag.
        ChatMessage tag = findUserTag(KEY_HIDE_FLOW_WELCOME_PAGE);
        Log.d(TAG, "hideFlowWelcomePage: tag={}", tag);
        String newValue = Boolean.valueOf(hide).toString();
        Log.d(TAG, "hideFlowWelcomePage: new value={}", newValue);
        if (tag == null) {
            createUserTag(KEY_HIDE_FLOW_WELCOME_PAGE, newValue, null);
        } else {
            updateUserTag(tag, newValue, null);
        }
    }

    @Override
    public void updateEnableDigestEmail(boolean enable, final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("enable_digest_email", enable);
        Log.d(TAG, "updateEnableDigestEmail(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public void updateProfile(String userId, String firstName, String lastName, String title, String phone, String ext, final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        if (!TextUtils.isEmpty(userId)) {
            req.addDataItem("name", userId);
        }
        if (firstName != null) {
            req.addDataItem("first_name", firstName);
        }
        if (lastName != null) {
            req.addDataItem("last_name", lastName);
        }
        if (title != null) {
            req.addDataItem("title", title);
        }
        if (phone != null) {
            req.addDataItem("phone_number", phone);
        }
        if (ext != null) {
            req.addDataItem("extension_phone_number", ext);
        }
        Log.d(TAG, "updateUserInfo_2(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public int logoutWithNotification(ResultCallback<Void> callback) {
        String requestId = UUID.randomUUID().toString();

        Request req = new Request("LOGOUT_WITH_NOFITICATION");
        req.setRequestId(requestId);
        Log.d(TAG, "logout(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));

        return 0;
    }

    @Override
    public void sendFeedback(final String title, final String summary,
                            final String name, final String email,
                            final String attachmentPath, final String attachmentName,
                            final ResultCallback<Void> callback) {
        // An empty title or summary returns without calling the callback. name and email are added
        // even when null, while the attachment fields are added only when non-empty.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(summary)) {
            Log.w(TAG, "sendFeedback(), <subject> or <message> cannot be empty!");
            return;
        }

        Request req = new Request("USER_SEND_FEEDBACK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("subject", title);
        req.addDataItem("message", summary);
        req.addDataItem("name", name);
        req.addDataItem("email", email);
        if (!TextUtils.isEmpty(attachmentName)) {
            req.addDataItem("attachment_name", attachmentName);
        }
        if (!TextUtils.isEmpty(attachmentPath)) {
            req.addDataItem("attachment_path", attachmentPath);
        }
        Log.d(TAG, "sendFeedback(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public UpgradeState getUpgradeState() {
        return upgradeState;
    }

    @Override
    public String getName() {
        return getOrganization().getSignature(); // my saved signature (its callers read a path or base64 image)
    }

    /**
     * Each session key maps to one request id, reused on repeat calls. unsubscribeMeetRoom() relies on this
     * mapping to unsubscribe the room by key.
     */
    @Override
    public void subscribeMeetRoom(String sessionKey, final ResultCallback<Board> callback) {
        // An empty stored id, or a key never seen before, gets a fresh random id that is
        // remembered for the key.
        String requestId = meetRoomKeys.get(sessionKey);
        if (TextUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
            meetRoomKeys.put(sessionKey, requestId);
        }

        Request req = new Request("SUBSCRIBE_PERSONAL_MEET_ROOM");
        req.setRequestId(requestId);
        req.addDataItem("meet_key", sessionKey);
        Log.d(TAG, "subscribeMeetRoom: req={}", req);
        // The room arrives through ApiCallbacks.boardCallback, not through a registered
        // subscription handler.
        sdk.sendRequest(req, ApiCallbacks.boardCallback(callback));
    }

    @Override
    public void removeBinderCallback(BinderCallback callback) {
        roleListeners.remove(callback);
    }

    @Override
    public synchronized void release() {
        Log.d(TAG, "release");

        userRole = null;
        userListeners.clear();
        tagListeners.clear();
        roleListeners.clear();
        unsubscribeAll();

        // unsubscribe personal meet room
        UserBinder item = getPersonalMeetRoom();
        if (item != null) {
            unsubscribeMeetRoom(item.getMeetSessionKey());
        }

        // After this the next getInstance() builds a new object and subscribes again. This
        // object's tagMap and cached profile go with it.
        instance = null;
    }

    @Override
    public void downloadUserInitials(BaseObject.Callback callback) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserInitials: no user object!");
            return;
        }

        Request req = new Request("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getId());
        req.addDataItem("properties", Arrays.asList("initials"));
        req.setDownload(true);
        sdk.sendRequest(req, new InitialsCallback("initials", callback) {
            @Override
            public void onResponse(Response response, String requestId) {
                super.onResponse(response, requestId);
                if (response.isCompleted()) {
                    Log.d(TAG, "downloadUserInitials: completed");
                }
            }
        });
    }

    @Override
    public boolean isActive() {
        User user = getOrganization();
        return user.isGuest();
    }

    @Override
    public void changePassword(String oldPassword, String newPassword, final ResultCallback<Void> callBack) {
        Request req = new Request("CHANGE_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("old_password", oldPassword);
        req.addDataItem("new_password", newPassword);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callBack));
    }

    @Override
    public void getOrgResource(String token, final ResultCallback<String> callback) {
        final String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgResource: not an org user!");
            return;
        }

        Request req = new Request("DOWNLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addDataItem("sequence", Integer.valueOf(token));
        Log.d(TAG, "getOrgResource: req={}", req);
        sdk.sendRequest(req, ApiCallbacks.stringCallback(callback));
    }

    @Override
    public void checkIfAIServerDeployed(Function1<Boolean, Unit> result) {
        Log.d(TAG, "checkIfAIServerDeployed: ");
        Request req = new Request("GET_AI_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        AppContext.getSdkClient().sendRequest(req, (response, requestId) -> {
            onAiDeploymentChecked(result, response, requestId);
        });
    }

    /**
     * Public but not part of the interface; loadMyProfile() calls it with a null callback.
     */
    public void deleteSignature2(final ResultCallback<Void> callback) {
        Request req = new Request("USER_DELETE_SINGATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        Log.d(TAG, "deleteSignature(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public void connect() {
        String id = sdk.getUserObjectId();
        if (!TextUtils.isEmpty(id) && !subscribed) {
            Log.d(TAG, "subscribe: ");
            subscribed = true;

            subscribeUser();
            subscribeTags();
            retrieveUserRole();
        } else if (TextUtils.isEmpty(id)) {
            Log.w(TAG, "subscribe: user id is empty!");
        }
    }

    @Override
    public void disconnect() {
        Request req = new Request("UPDATE_ACTION_ITEM");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("action_accessed_time", System.currentTimeMillis());
        req.setObjectId(sdk.getUserObjectId());
        Log.d(TAG, "updateActionAccessTime: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            onActionTimeUpdated(response, requestId);
        });
    }

    @Override
    public void updateCredentials(String orgAlias, String orgUniqueId, final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME_UPDATE_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        if (!TextUtils.isEmpty(orgAlias)) {
            req.addDataItem("initials", orgAlias);
        }
        if (!TextUtils.isEmpty(orgUniqueId)) {
            req.addDataItem("initials_text", orgUniqueId);
        }
        Log.d(TAG, "updateUserInitials(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public void updateAddress(String countryCode, String phoneNumber, final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME_PHONE_NUMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("phone_number", countryCode);
        req.addDataItem("verification_code", phoneNumber);
        Log.d(TAG, "updateUserPhone(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public synchronized void removeProfileListener(MyProfileListener listener) {
        userListeners.remove(listener);
    }

    @Override
    public GuestRole getUserRole() {
        if (userRole == null) {
            boolean owner = getOrganization().isOwner();
            userRole = GuestRole.create(null, owner);
        }
        return userRole;
    }

    @Override
    public int logout(final ResultCallback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        Request req = new Request("LOGOUT");
        req.setRequestId(requestId);

        Log.d(TAG, "logout(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
        return 0;
    }

    @Override
    public void saveMeetAvailabilityData(JSONObject json, ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME_BUSY_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.setJsonData(json);
        Log.d(TAG, "saveMeetAvailabilityData(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public String getOrgId() {
        ChatConfig org = getOrganization();
        if (sdk != null && TextUtils.isEmpty(sdk.getUserObjectId()) && mockOrg != null) {
            Log.w(TAG, "getOrgId: use mocked orgId!");
            return mockOrg.getGroupId();
        }
        return org.getOrgId();
    }

    @Override
    public void updateProfilePicture(final String thumbnailPath, final String thumbnail2xPath, final String thumbnail4xPath,
                              final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME_UPDATE_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("thumbnail_path", thumbnailPath);
        req.addDataItem("thumbnail2x_path", thumbnail2xPath);
        req.addDataItem("thumbnail4x_path", thumbnail4xPath);
        Log.d(TAG, "updateUserProfilePicture(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public void updateUserSignature(final String signaturePath, final int signatureStyle,
                             final ResultCallback<Void> callback) {
        if (TextUtils.isEmpty(signaturePath)) {
            Log.w(TAG, "updateUserSignature: <filePath> cannot be empty!");
            return;
        }

        Request req = new Request("UPDATE_ME_UPDATE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("signature", signaturePath);
        req.addDataItem("signature_style", signatureStyle);
        Log.d(TAG, "updateUserSignature(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public void verifyPassword(String password, final ResultCallback<Void> callback) {
        Request req = new Request("VERIFY_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("password", password);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public Boolean isAIServerDeployed() {
        return aiDeployed != null ? aiDeployed : true;
    }

    @Override
    public void updateUserLegalName(String legalName, final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());

        if (TextUtils.isEmpty(legalName)) {
            Log.w(TAG, "<legalName> must not be null!");
            return;
        }

        req.addDataItem("legal_name", legalName);
        Log.d(TAG, "updateUserLegalName(), req3={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public boolean hasBoardOwnerDelegate() {
        String orgId = getOrgId();
        boolean can = false;
        if (!TextUtils.isEmpty(orgId)) {
            can = sdk.getBooleanProperty(orgId, "", "org_has_board_owner_delegate");
        }
        return can;
    }

    @Override
    public void updateUserInitials(String data, final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("initials_text", data);
        Log.d(TAG, "updateUserInitials(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public void unsubscribeMeetRoom(String sessionKey) {
        String requestId = meetRoomKeys.get(sessionKey);
        if (!TextUtils.isEmpty(requestId)) {
            Request req = new Request("UNSUBSCRIBE_PERSONAL_MEET_ROOM");
            req.setRequestId(requestId);
            req.addDataItem("meet_key", sessionKey);
            sdk.sendRequest(req, null);
            sdk.unsubscribe(requestId);

            meetRoomKeys.remove(sessionKey);
        }
    }

    @Override
    public void updateEmail(String email, String confirmation, final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("email", email);
        if (!TextUtils.isEmpty(confirmation)) {
            req.addDataItem("verification_code", confirmation);
        }

        Log.d(TAG, "updateUserEmail(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    public String getOrgAlias() {
        // Returns null for users without an org id. Otherwise it reads the "alias" property of the
        // org object.
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgAlias: not an org user!");
            return null;
        }
        return sdk.getProperty(orgId, "", "alias");
    }

    @Override
    public void downloadUserSignature(BaseObject.Callback callback) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserSignature: no user object!");
            return;
        }
        Request req = new Request("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getId());
        req.addDataItem("properties", Arrays.asList("signature"));
        req.setDownload(true);
        sdk.sendRequest(req, new InitialsCallback("signature", callback) {
            @Override
            public void onResponse(Response response, String requestId) {
                super.onResponse(response, requestId);
                if (response.isCompleted()) {
                    Log.d(TAG, "downloadUserSignature: completed");
                }
            }
        });
    }

    @Override
    public synchronized void addProfileListener(MyProfileListener listener) {
        if (!userListeners.contains(listener)) {
            userListeners.add(listener);
        }
    }

    public String getOrgMemberAlias() {
        // Reads the "org_member_alias" property of the current user object, with no check that an
        // org exists.
        String scope = sdk.getUserObjectId();
        return sdk.getProperty(scope, "", "org_member_alias");
    }

    @Override
    public void createQRToken(final ResultCallback<String> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        Log.i(TAG, "createQRToken: ");
        Request req = new Request("CREATE_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        Log.d(TAG, "createQRToken: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            onQrTokenCreated(callback, response, requestId);
        });
    }

    @Override
    public void notifyMeetRoomUpdated(Board board) {
        synchronized (this) {
            for (MyProfileListener listener : userListeners) {
                listener.onMeetRoomUpdated(board);
            }
        }
    }

    @Override
    public boolean shouldShowFlowWelcomePage() {
        final ChatMessage tag = findUserTag(KEY_HIDE_FLOW_WELCOME_PAGE);
        Log.d(TAG, "shouldShowFlowWelcomePage: tag={}", tag);
        boolean show = true;
        if (tag != null) {
            String value = tag.getValue();
            if (!TextUtils.isEmpty(value)) {
                show = !Boolean.parseBoolean(value);
            }
        }
        return show;
    }

    @Override
    public int getDefaultNotificationSettings() {
        ChatMessage item = null;
        int status = 0;
        if (tagMap != null && !tagMap.isEmpty()) {
            if (tagMap.containsKey(KEY_DEFAULT_NOTIFICATION_SETTINGS)) {
                item = tagMap.get(KEY_DEFAULT_NOTIFICATION_SETTINGS);
            }
            if (item != null) {
                try {
                    status = Integer.valueOf(item.getValue());
                } catch (NumberFormatException e) {
                    Log.d(TAG, "", e);
                }
            }
        }
        return status;
    }

    @Override
    public String getPersonalMeetRoomUrl() {
        UserBinder item = getPersonalMeetRoom();
        String url = item != null ? item.getMeetUrl() : "";
        if (!TextUtils.isEmpty(url)) {
            String alias = getOrgAlias();
            String member = getOrgMemberAlias();
            String prefix = url.substring(0, url.lastIndexOf("/"));
            if (!TextUtils.isEmpty(alias) && !TextUtils.isEmpty(member)) {
                url = String.format("%s/room/%s/%s", prefix, alias, member);
            }
        }
        return url;
    }

    @Override
    public void getAnonymousUser(final ResultCallback<String> callback) {
        Request req = new Request("GET_ANOYMOUS_USER");
        req.setRequestId(UUID.randomUUID().toString());
        Log.d(TAG, "getAnonymousUser: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            onAnonymousUserReceived(callback, response, requestId);
        });
    }

    @Override
    public void updateDefaultNotificationSettings(int value, final ResultCallback<Void> callback) {
        Log.d(TAG, "updateDefaultNotificationSettings: ");
        final Runnable r = () -> createDefaultNotificationTag(value, callback);

        if (tagMap == null || tagMap.isEmpty()) {
            r.run();
        } else {
            ChatMessage tag = null;
            if (tagMap.containsKey(KEY_DEFAULT_NOTIFICATION_SETTINGS)) {
                tag = tagMap.get(KEY_DEFAULT_NOTIFICATION_SETTINGS);
            }

            if (tag != null) {
                String newValue = String.valueOf(value);
                final String oldValue = tag.getValue();
                if (!TextUtils.equals(oldValue, newValue)) {
                    Log.d(TAG, "updateDefaultNotificationSettings: update existing tag");
                    updateUserTag(tag, newValue,callback);
                } else {
                    Log.d(TAG, "updateDefaultNotificationSettings: tag value not changed");
                }
            } else {
                r.run();
            }
        }
    }

    @Override
    public void updateUserTag(ChatMessage item, String value, final ResultCallback<Void> callback) {
        if (item == null) {
            if (callback != null) {
                callback.onError(400, "updateUserTag Invalid request");
            }
            Log.w(TAG, "updateUserTag invalid key or tagValue");
            return;
        }

        Log.d(TAG, "updateUserTag(), key={}, value={}", item.getKey(), value);

        Request req = new Request("USER_UPDATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        req.setItemId(item.getId());
        req.addDataItem("key", item.getKey());
        req.addDataItem("value", value);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public MyProfileInteractor.LoadState getLoadState() {
        return loadState;
    }

    @Override
    public void clearUserInitials(final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_ME_CLEAR_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        Log.d(TAG, "clearUserInitials(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }

    @Override
    public ChatMessage findUserTag(String key) {
        if (tagMap.containsKey(key)) {
            return tagMap.get(key);
        }
        return null;
    }

    @Override
    public List<ChatMessage> getUserTags() {
        return new ArrayList<>(tagMap.values());
    }

    @Override
    public void loadTeams(final ResultCallback<List<GroupMember>> callback) {
        final String requestId = UUID.randomUUID().toString();
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(getOrgId());
        req.addDataItem("property", "group_bot_users");
        Log.d(TAG, "fetchAllBots(), request={}", req);
        sdk.sendRequest(req, (response, id) -> {
            onBotsFetched(callback, response, id);
        });
    }

    @Override
    public boolean isLoggedIn() {
        return getOrganization().hasInitials();
    }

    @Override
    public String getSessionId() {
        return getOrganization().getInitialsText();
    }

    @Override
    public void loadMyProfile(final ResultCallback<Void> callback) {
        deleteSignature2(null);

        Request req = new Request("UPDATE_ME_CLEAR_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserObjectId());
        Log.d(TAG, "clearUserSignature(), req={}", req);
        sdk.sendRequest(req, ApiCallbacks.voidCallback(callback));
    }
}
