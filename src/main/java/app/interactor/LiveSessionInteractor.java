/*
 * Drives one live meeting over SdkClient: it starts or joins a meet and records the board id and
 * meet key from the reply, then subscribes to session events, chat comments, rosters and the
 * board's files and pages. Pushes from the server are folded into local caches (rosters, files,
 * pages, pageMap) and turned into calls on the meet, roster, share and MembersListener callbacks.
 * Getters mostly read session properties live from the SDK by board id. join must run first to set
 * the SDK and listeners, and disconnect releases the session, the subscriptions and the EventBus
 * registration. Diagnostic text is posted to the server through setTitleAndId, gated by
 * ServerLogPolicy.
 */
package app.interactor;



import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.Session;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.SdkClient;
import com.belrazo.binder.ui.meet.MeetEvent;
import app.lifecycle.StartMeetConfig;
import app.model2.BaseObject;
import app.model2.Board;
import app.model2.BinderPage;
import app.model2.Document2;
import app.model2.KeyValueItem;
import app.model2.SessionRoster;
import app.model2.UserBinder;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.Response.ResponseStatus;
import app.protocol.ResponseData;
import app.util3.ListUtils;

/**
 * Most requests and getters use binderId or meetKey, which stay null until parseSession runs on a
 * successful start or join reply; before that, the methods that guard on them return null, false
 * or an empty string, or send nothing.
 */
public class LiveSessionInteractor implements MeetSession2 {

    /**
     * Package-visible, so JoinMeetCallback and LoadMeetCallback log under the same tag.
     */
    static final String TAG = "LiveSessionInteractorImpl";
    /**
     * Ordered page list that getMembers hands out as is. It is kept in step with pageMap, which
     * indexes the same page objects by id, and each path that adds or removes pages updates both.
     */
    private final List<BaseObject> pages = new ArrayList();
    /**
     * 当前正在共享的页面, 仅Live有效
     */
    private BinderPage sharingPage = null;
    /**
     * MembersListener instances told about file and page changes. Most notify loops walk this list
     * directly, so a listener must not add or remove listeners from inside those callbacks; only
     * removeOverduePagesAndNotify iterates a copy.
     */
    private List<MembersListener> listeners = new ArrayList<>();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructed this object; setTitleAndId uses it for log sends that start on another thread.
     */
    private Handler handler = new Handler();
    /**
     * Page item id of the current co-browse. It is set when a screen share starts while
     * co-browsing is on, and cleared when a stop arrives for that same id.
     */
    private String coBrowsingPageId;
    /**
     * Meet-level callbacks given to join. The session listeners null-check them, and disconnect
     * clears them.
     */
    private MeetCallbacks meetListener;
    private ParticipantEventListener rosterListener;
    /**
     * Set by setShareListener; every share, media and chat signal in this class checks it for null
     * first.
     */
    private ShareListener eventListener;
    private SdkClient sdk;
    /**
     * Created once by subscribeEvents and released and nulled by disconnect, so a later
     * subscribeEvents builds a fresh session.
     */
    private MeetSession session;
    /**
     * Meet board id taken from the start or join reply by parseSession. getPasscode returns it,
     * and subscribeChatMessages uses it as the binder id of the chat subscription.
     */
    private String binderId;
    /**
     * Cached presenter roster, rebuilt by getPresenter whenever the presenter_roster property
     * names a different participant.
     */
    private Participant presenterRoster;
    /**
     * Board built from binderId in parseSession. getSettings returns it and isAllowInvite asks it
     * whether members may be invited.
     */
    private Board binder;

    /**
     * Meet key from parseSession. leave and requestMuteAll send nothing without it, and
     * ServerLogPolicy puts it on its request.
     */
    private String meetKey;
    /**
     * Keyed by participant id, but lookups build the key with SessionRoster.lookupId, so the
     * two must agree. Every value put here is a SessionRoster, which the casts in isRecording,
     * updateServerLogPolicy and getParticipantById rely on.
     */
    private HashMap<String, Participant> rosters = new HashMap<>();

    /**
     * Whether any other participant had a camera on at the last checkVideoAudioStatus. The new
     * value is compared with this one, so the Video signal fires only on a change from false to
     * true.
     */
    private boolean videoComponentStarted;
    /**
     * Whether any other participant had a non-None mute or audio state at the last check. It is
     * compared the same way, so the Audio signal fires only on a change from false to true.
     */
    private boolean audioComponentStarted;
    /**
     * Roster last resolved by getMyRoster, reassigned on every call.
     */
    private SessionRoster myRoster;
    private boolean screenShareStarted;

    private boolean audioStarted;
    private boolean videoStarted;

    /**
     * Id of the roster subscription. cancelRosterRequest unsubscribes it and nulls it before each
     * new subscription, so at most one stays active.
     */
    private String rosterRequestId;
    /**
     * Chat subscription id, made fresh by join and reused by subscribeChatMessages and
     * cancelPagesRequest.
     */
    private String requestIdentifier;
    /**
     * Files by id in insertion order, so getInvitedFiles lists them in the order they were first
     * put.
     */
    private Map<String, Document2> files;
    private Map<String, BinderPage> pageMap;
    /**
     * Id of the files-and-pages subscription; cancelPagesRequestById unsubscribes it and nulls it.
     */
    private String pagesRequestId;
    /**
     * Created in onSessionEnded when a save-files listener is set. notifySaveMeetFilesHandler
     * forwards results to it, and isVideoOn reports whether it exists.
     */
    private BooleanCallback saveMeetFilesHandler;
    private ChatListener saveMeetFilesListener;
    /**
     * Turns true at the first non-empty comment list and is never set back to false in this class,
     * not even by disconnect.
     */
    private boolean chatEnabled;
    private final ServerLogPolicy serverLogPolicy = new ServerLogPolicy();

    /**
     * Only the file and page maps are made here; the SDK and listeners arrive through join, which
     * must run before any request.
     */
    public LiveSessionInteractor() {
        Log.w(TAG, "LiveSessionInteractorImpl constructor");
        this.files = new LinkedHashMap<>();
        this.pageMap = new HashMap<>();
    }

    /**
     * Decides whether setTitleAndId posts logs to the server. While logEnabled is null no decision
     * has been made and logs are sent. Being host or presenter turns sending on; otherwise the
     * first roster index decides. Once sending is on, updatePolicy never turns it off again.
     */
    private class ServerLogPolicy {
        private boolean isHost = false;        // Whether the user is host or not
        private boolean isPresenter = false;   // Whether the user is presenter or not
        private Integer rosterIndex = null;    // The index of user in the roster list
        private Boolean logEnabled = null;     // Whether the server log is enabled or not

        /**
         * Only a real change of the flag re-evaluates the policy, so repeated host events with the
         * same value send no request.
         */
        void setHost(boolean isHost) {
            if (this.isHost != isHost) {
                this.isHost = isHost;
                Log.d(TAG, "ServerLogPolicy, isHost " + isHost);

                updatePolicy();
            }
        }

        /**
         * Same as setHost: an unchanged presenter flag re-evaluates nothing.
         */
        void setPresenterFlag(boolean isPresenter) {
            if (this.isPresenter != isPresenter) {
                this.isPresenter = isPresenter;
                Log.d(TAG, "ServerLogPolicy, isPresenter " + isPresenter);

                updatePolicy();
            }
        }

        /**
         * Later indexes are ignored. For example, a user first seen at index 60 stays off, 60 < 50
         * being false, unless they later become host or presenter.
         */
        void setRosterIndex(int rosterIndex) {
            // Remember the first time value only
            if (this.rosterIndex == null) {
                this.rosterIndex = rosterIndex;
                Log.d(TAG, "ServerLogPolicy, roster index is " + rosterIndex + ", max index is 50");

                updatePolicy();
            }
        }

        /**
         * Null counts as on, so logs flow from the start until a roster index or a host or
         * presenter flag settles the policy.
         */
        boolean shouldSendLog() {
            return logEnabled == null || logEnabled;
        }

        void updatePolicy() {
            // Forbidden to reset if the state is enabled
            if (logEnabled != null && logEnabled) {
                // Because of this early return, applyLogPolicy can never be reached with false
                // after sending has been turned on.
                return;
            }

            // When the user is host or presenter, force to send log
            if (isHost || isPresenter) {
                // Host or presenter wins over the roster index, whatever the index is.
                applyLogPolicy(true);
            } else {
                // When the user isn't host or presenter, send log to the roster index 0-49
                if (this.rosterIndex != null) {
                    // Index 49 gives 49 < 50 and turns sending on; index 50 turns it off. While no
                    // index has arrived nothing is applied, and logEnabled stays null.
                    applyLogPolicy(this.rosterIndex < 50);
                }
            }
        }

        /**
         * The first decision always sends a request, even an off one, because logEnabled is null
         * then. RESET_MEET_LOG_SEND_STATUS carries is_stop as the opposite of enabled. The reply
         * is only logged, and logEnabled is updated locally whether or not the server accepted it.
         */
        private void applyLogPolicy(boolean enabled) {
            if (logEnabled == null || logEnabled != enabled) {
                // Only send request when the new policy changed
                Log.i(TAG, "ServerLogPolicy, set server log " + (enabled ? "ON" : "OFF"));
                Request req = new Request("RESET_MEET_LOG_SEND_STATUS");
                req.setRequestId(UUID.randomUUID().toString());
                req.addParam("meet_key", meetKey);
                req.addParam("is_stop", !enabled);

                Log.d(TAG, "ServerLogPolicy, request={}", req);
                sdk.sendRequest(req, new SdkClient.ErrorCallback() {
                    @Override
                    public void onResponse(Response res, String message) {
                        Log.d(TAG, "ServerLogPolicy, response={}", res);
                    }
                });
            }

            logEnabled = enabled;
        }
    }

    /**
     * Queries the corresponding group binder object by meet ID.
     *
     * @param meetId   The id of meet
     * @param callback The callback of query
     */
    private void queryMeet3(String meetId, final ResultCallback<UserBinder> callback) {
        // An empty id returns without calling the callback. In that case the JOIN_MEET request
        // built by scheduleMeet is never sent and its caller never hears back.
        if (TextUtils.isEmpty(meetId)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        Request req = new Request("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(sdk.getUserObjectId());
        req.addParam("meet_key", meetId);
        req.addParam("query_local", Boolean.TRUE);

        Log.d(TAG, "queryMeet(), req={}", req);
        sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.getStatus() == ResponseStatus.SUCCESS) {
                    ResponseData data = res.getData();

                    UserBinder binderObj = null;

                    // A successful reply without data leaves binderObj null, which
                    // JoinMeetCallback treats like a non-owner: the join is sent directly.
                    if (data != null) {
                        String binderBoardId = data.getString("id");

                        binderObj = new UserBinder();
                        // The binder's id is the id from the reply, while its board id is the
                        // current user's object id taken from the SDK.
                        binderObj.setId(binderBoardId);
                        binderObj.setBoardId(sdk.getUserObjectId());
                    }

                    if (callback != null) {
                        callback.onSuccess(binderObj);
                    }
                } else {
                    // Failures pass the server's error code and message straight to the callback;
                    // JoinMeetCallback still sends the join after logging them.
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Puts newly created pages into pageMap and pages, prunes older form pages through
     * removeOverduePages, then reports whatever is left of newPages to listeners through
     * onMembersRemoved.
     */
    private void onBinderPagesCreated(List<BinderPage> newPages) {
        int size = newPages.size();
        Log.i(TAG, "onBinderPagesCreated pages=" + size);
        setTitleAndId(TAG, "onBinderPagesCreated pages=" + size);
        BinderPage page;
        // The update clause appends page to pages after the body has put it in pageMap, so each
        // page lands in both caches.
        for (Iterator iterator = newPages.iterator(); iterator.hasNext(); this.pages.add(page)) {
            page = (BinderPage) iterator.next();
            Log.d(TAG, "onBinderPagesCreated page=" + page);
            this.pageMap.put(page.getId(), page);
        }

        // Runs after the new pages are cached so they take part in the newest-form-page
        // comparison. A new page that loses is also removed from newPages before listeners see the
        // list, and if all were removed no listener is called.
        removeOverduePages(newPages);

        if (!newPages.isEmpty()) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                MembersListener listener = (MembersListener) iterator.next();
                listener.onMembersRemoved(newPages);
            }
        }
    }

    /**
     * Builds the MeetSession and registers all its listeners only on the first call, or the first
     * after disconnect; every call then starts the session. The listeners turn session callbacks
     * into meetListener, rosterListener and eventListener calls, and keep the co-browse id, media
     * flags and serverLogPolicy up to date.
     */
    private void subscribeEvents() {
        Log.w(TAG, "subscribeEvents");
        if (this.session == null) {
            this.session = new MeetSession(this.sdk, this.binderId);
            this.session.setSessionListener(new MeetSession.SessionListener() {
                // Runs when the session reports it is ready, and only then are the roster
                // subscription and the first page retrieval started.
                @Override
                public void onSessionReady() {
                    Log.w(LiveSessionInteractor.TAG, "subscribeEvents->onSessionReady");
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onSessionReady retrieve pages");
                    LiveSessionInteractor.this.subscribeRosterList();
                    // A null callback, so the page result reaches callers only through the caches
                    // and the MembersListener calls.
                    LiveSessionInteractor.this.retrievePages(null);
                    if (LiveSessionInteractor.this.meetListener != null) {
                        LiveSessionInteractor.this.meetListener.onMessageReceived(LiveSessionInteractor.this.meetKey);
                    }

                }

                @Override
                public void onSessionEnded() {
                    Log.w(LiveSessionInteractor.TAG, "onSessionEnded ");
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onSessionEnded");
                    // With a save-files listener, meetListener.onConnected runs only after that
                    // listener answers true through notifySaveMeetFilesHandler. A false answer means
                    // onConnected is never called. Without a listener it is called at once.
                    if (LiveSessionInteractor.this.saveMeetFilesListener != null) {
                        LiveSessionInteractor.this.saveMeetFilesHandler = new BooleanCallback() {
                            @Override
                            public void onResult(boolean success) {
                                Log.i(LiveSessionInteractor.TAG, "SaveMeetFilesHandler: result={}", success);
                                if (LiveSessionInteractor.this.meetListener != null && success) {
                                    LiveSessionInteractor.this.meetListener.onConnected();
                                }

                            }
                        };
                        LiveSessionInteractor.this.saveMeetFilesListener.onMessage(LiveSessionInteractor.this.getMeetId(), LiveSessionInteractor.this.saveMeetFilesHandler);
                    } else if (LiveSessionInteractor.this.meetListener != null) {
                        LiveSessionInteractor.this.meetListener.onConnected();
                    }

                }

                // A change of lock state is forwarded to meetListener as onDisconnected.
                @Override
                public void onSessionLockStateChanged() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onSessionLockStateChange");
                    if (LiveSessionInteractor.this.meetListener != null) {
                        LiveSessionInteractor.this.meetListener.onDisconnected();
                    }

                }

                // Expiry is forwarded to meetListener as onReconnecting.
                @Override
                public void onSessionExpired() {
                    Log.w(LiveSessionInteractor.TAG, "onSessionExpired ");
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onSessionExpired");
                    if (LiveSessionInteractor.this.meetListener != null) {
                        LiveSessionInteractor.this.meetListener.onReconnecting();
                    }

                }

                // Any session update is forwarded to meetListener as onJoined.
                @Override
                public void onSessionUpdated() {
                    Log.w(LiveSessionInteractor.TAG, "onSessionUpdated ");
                    if (LiveSessionInteractor.this.meetListener != null) {
                        LiveSessionInteractor.this.meetListener.onJoined();
                    }

                }

                @Override
                public void onSessionTimeElapsed(long timeInSeconds) {
                    Log.w(LiveSessionInteractor.TAG, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onSessionTimeEasped timeInSeconds=" + timeInSeconds);
                    if (LiveSessionInteractor.this.meetListener != null) {
                        LiveSessionInteractor.this.meetListener.onDurationChanged(timeInSeconds);
                    }

                }

                // Re-reads is_host and feeds it to serverLogPolicy, where a change to host can
                // switch server logging on; rosterListener then receives onRecordingStopped.
                @Override
                public void onHostChanged() {
                    LiveSessionInteractor.this.serverLogPolicy.setHost(isHost());
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onPresenterChange");
                    if (LiveSessionInteractor.this.rosterListener != null) {
                        LiveSessionInteractor.this.rosterListener.onRecordingStopped();
                    }

                }

                @Override
                public void onPresenterChanged() {
                    // The presenter flag comes from isPresenter, which reads the is_presenter
                    // credential.
                    LiveSessionInteractor.this.serverLogPolicy.setPresenterFlag(isPresenter());
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onPresenterChange");
                    if (LiveSessionInteractor.this.rosterListener != null) {
                        // rosterListener receives onRecordingStarted on every presenter change,
                        // whatever the new presenter is.
                        LiveSessionInteractor.this.rosterListener.onRecordingStarted();
                    }

                }
            });
            this.session.setConnectionListener(new MeetSession.ConnectionListener() {
                // Set by onDisconnected and never cleared. After one disconnect, every later
                // onReconnected reports onEnded, while a reconnect with no earlier disconnect
                // reports nothing.
                boolean disconnected = false;

                // A disconnect is forwarded to meetListener as onLocked before the flag is set.
                @Override
                public void onDisconnected() {
                    Log.d(LiveSessionInteractor.TAG, "onDisconnected ");
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onDisconnected");
                    if (LiveSessionInteractor.this.meetListener != null) {
                        LiveSessionInteractor.this.meetListener.onLocked();
                    }

                    this.disconnected = true;
                }

                // A reconnect timeout is forwarded to meetListener as onFailed.
                @Override
                public void onReconnectingTimeout() {
                    Log.d(LiveSessionInteractor.TAG, "onReconnectingTimeout");
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onReconnectingTimeout");
                    if (LiveSessionInteractor.this.meetListener != null) {
                        LiveSessionInteractor.this.meetListener.onFailed();
                    }

                }

                @Override
                public void onReconnected() {
                    Log.d(LiveSessionInteractor.TAG, "onReconnected ");
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onReconnected isDisconnected=" + this.disconnected);
                    if (LiveSessionInteractor.this.meetListener != null && this.disconnected) {
                        LiveSessionInteractor.this.meetListener.onEnded();
                    }

                }
            });
            this.session.setAudioListener(new MeetSession.AudioListener() {
                @Override
                public void onAudioConfStarted() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onAudioConfStarted");
                    LiveSessionInteractor.this.audioStarted = true;
                }

                @Override
                public void onAudioConfEnded() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onAudioConfEnded");
                    LiveSessionInteractor.this.audioStarted = false;
                }

                @Override
                public void onAudioConfUpdated() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onAudioConfUpdated");
                    LiveSessionInteractor.this.audioStarted = true;
                }

                @Override
                public void onAudioMutedByHost() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onAudioMutedByHost");
                }

                @Override
                public void onAudioUnmutedByHost() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onAudioUnmutedByHost");
                }
            });
            this.session.setVideoListener(new MeetSession.VideoListener() {
                @Override
                public void onVideoConfStarted() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onVideoConfStarted");
                    LiveSessionInteractor.this.videoStarted = true;
                }
            });
            this.session.setScreenShareListener(new MeetSession.ScreenShareListener() {
                // A stop counts as a co-browse stop only when its page item id equals the one
                // saved at co-browse start; any other id, or no saved id, counts as a screen-share
                // stop. Both cases report through eventListener.onShareStarted with the matching
                // component type.
                @Override
                public void onScreenShareStopped(String pageItemId) {
                    if (LiveSessionInteractor.this.coBrowsingPageId == null || !LiveSessionInteractor.this.coBrowsingPageId.equals(pageItemId)) {
                        Log.d(LiveSessionInteractor.TAG, "onScreenShareStopped");
                        LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onScreenShareStopped pageItemId=" + pageItemId);
                        if (LiveSessionInteractor.this.eventListener != null) {
                            LiveSessionInteractor.this.eventListener.onShareStarted(Session.ComponentType.ScreenShare);
                        }
                    } else {
                        Log.d(LiveSessionInteractor.TAG, "onCoBrowseStopped");
                        LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onCoBrowseStopped pageItemId=" + pageItemId);
                        LiveSessionInteractor.this.coBrowsingPageId = null;
                        if (LiveSessionInteractor.this.eventListener != null) {
                            LiveSessionInteractor.this.eventListener.onShareStarted(Session.ComponentType.CoBrowse);
                        }
                    }

                }

                @Override
                public void onScreenSharePaused() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onScreenSharePaused");
                }

                @Override
                public void onScreenShareConfUpdated() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onScreenShareConfUpdated");
                    LiveSessionInteractor.this.screenShareStarted = true;
                }

                @Override
                public void onScreenShareConfStarted() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onScreenShareConfStarted");
                    LiveSessionInteractor.this.screenShareStarted = true;
                }

                @Override
                public void onScreenShareResumed() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onScreenShareResumed");
                }

                @Override
                public void onScreenShareConfEnded() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onScreenShareConfEnded");
                    LiveSessionInteractor.this.screenShareStarted = false;
                }

                // Start events are sorted by the desktop_share__is_cobrowsing property as it reads
                // when the event arrives. A co-browse start saves the page item id that a later
                // stop is matched against. Both kinds of start report through
                // eventListener.onShareStopped.
                @Override
                public void onScreenShareStarted(String pageItemId) {
                    if (LiveSessionInteractor.this.isCoBrowsing()) {
                        Log.d(LiveSessionInteractor.TAG, "onCoBrowseStarted");
                        LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onCoBrowseStarted pageItemId=" + pageItemId);
                        LiveSessionInteractor.this.coBrowsingPageId = pageItemId;
                        if (LiveSessionInteractor.this.eventListener != null) {
                            LiveSessionInteractor.this.eventListener.onShareStopped(Session.ComponentType.CoBrowse);
                        }
                    } else {
                        Log.d(LiveSessionInteractor.TAG, "onScreenShareStarted");
                        LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onScreenShareStarted pageItemId=" + pageItemId);
                        if (LiveSessionInteractor.this.eventListener != null) {
                            LiveSessionInteractor.this.eventListener.onShareStopped(Session.ComponentType.ScreenShare);
                        }
                    }

                }
            });
            this.session.setPageSharingListener(new MeetSession.PageSharingListener() {
                @Override
                public void onSharingPageChanged(String pageItemId) {
                }

                @Override
                public void onPageUploadProgress(String pageId, long progress, long total) {
                }

                @Override
                public void onPageSharingSwitched() {
                    // A true isLive also stores the shared page in sharingPage, which getSharingPage
                    // reads later.
                    if (isLive()) {
                        Log.d(LiveSessionInteractor.TAG, "onPageSharingSwitched fileShareStarted");
                        LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onPageSharingSwitched fileShareStarted");
                        if (LiveSessionInteractor.this.eventListener != null) {
                            LiveSessionInteractor.this.eventListener.onShareStopped(Session.ComponentType.FilePresenting);
                        }
                    } else {
                        //We shouldn't process the event if there is no sharing page, it will be process at onPageSharingStopped
                        LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onPageSharingSwitched there isn't sharing Page");
                        Log.i(LiveSessionInteractor.TAG, "onPageSharingSwitched there isn't sharing page!!!");
                    }

                }

                // A stop is reported only when isLive is now false. If another non-form page is
                // still being shared, onShareStarted(FilePresenting) is not called.
                @Override
                public void onPageSharingStopped() {
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onPageSharingStopped");
                    if (LiveSessionInteractor.this.eventListener != null && !isLive()) {
                        LiveSessionInteractor.this.eventListener.onShareStarted(Session.ComponentType.FilePresenting);
                    }

                }

                @Override
                public void onPageStateChanged(String pageItemId, int state, long timestamp) {
                }
            });
            this.session.setRecordStateListener(new MeetSession.RecordStateListener() {
                // The state is passed to meetListener unchanged as a plain int.
                @Override
                public void onRecordStateChanged(int state) {
                    Log.d(LiveSessionInteractor.TAG, "onRecordStateChanged state=" + state);
                    LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "onRecordStateChanged state=" + state);
                    if (LiveSessionInteractor.this.meetListener != null) {
                        LiveSessionInteractor.this.meetListener.onStateChanged(state);
                    }

                }
            });
        }

        // Runs on every call, including repeat calls that reuse the existing session and its
        // listeners.
        this.session.start();
    }

    /**
     * Read from the SDK on each call and never cached, so share events are sorted by the current
     * property value.
     */
    private boolean isCoBrowsing() {
        return this.sdk.getBooleanProperty(this.binderId, null, "desktop_share__is_cobrowsing");
    }

    /**
     * Looks the roster up with the lookupId key, but removes it by its own participant id; a
     * DELETE for a roster that is not cached is only logged.
     */
    private void onRosterLeft(String sessionRosterId) {
        String sessionRosterKey = SessionRoster.lookupId(this.sdk, this.binderId, sessionRosterId);
        Participant sessionRoster = this.rosters.get(sessionRosterKey);
        setTitleAndId(TAG, "onRosterLeft participant=" + (sessionRoster != null ? sessionRoster.getName() : null) + " rosterItemId=" + sessionRosterId + " participant count=" + this.rosters.size() + " participantId=" + sessionRosterKey);
        if (sessionRoster != null) {
            this.rosters.remove(sessionRoster.getParticipantId());
            if (this.rosterListener != null) {
                this.rosterListener.onParticipantLeft(sessionRoster);
            }
        }

    }

    /**
     * An ADD for a roster already cached is ignored, which covers rosters first created by the
     * initial list or by getMyRoster. A new roster is stored, the media check reruns and
     * rosterListener hears onParticipantUpdated.
     */
    private void onRosterEnter(String rosterId) {
        Log.d(TAG, "onRosterEnter rosterId= " + rosterId);
        Participant existing = getRosterById(SessionRoster.lookupId(this.sdk, this.binderId, rosterId));

        if (existing != null) {
            return;
        }
        SessionRoster sessionRoster = new SessionRoster(this.sdk, this.binderId, rosterId);

        this.rosters.put(sessionRoster.getParticipantId(), sessionRoster);
        checkVideoAudioStatus();
        if (this.rosterListener != null) {
            this.rosterListener.onParticipantUpdated(sessionRoster);
        }
        setTitleAndId(TAG, "onRosterEnter participant=" + sessionRoster.getName() + " rosterId=" + rosterId + " participant count=" + this.rosters.size());

    }

    /**
     * Recomputes, from all cached rosters except the local one, whether anyone has a camera on and
     * whether anyone has a non-None mute or audio state. A component is signalled through
     * eventListener.onShareStopped only when it goes from off to on. Example: the first remote
     * camera turns on and Video fires once; later checks with it still on stay quiet; once every
     * remote camera is off the flag drops to false, so the next camera fires again.
     */
    private void checkVideoAudioStatus() {
        setTitleAndId(TAG, "checkVideoAudioStatus");
        boolean videooComponentStarted = false;
        boolean audioComponentStarted = false;
        Iterator sessionRosterIterator = this.rosters.values().iterator();

        // The outer loop body runs once and returns; it only wraps the scan and the two
        // comparisons.
        while (true) {
            while (sessionRosterIterator.hasNext()) {
                Participant participant = (Participant) sessionRosterIterator.next();
                if (!participant.isMyself()) {
                    if (participant.getVideoStatus() == Participant.VideoStatus.InCameraOn) {
                        videooComponentStarted = true;
                    }

                    // Audio counts as active when either the mute state or the audio state differs
                    // from None.
                    if (participant.getMuteState() != Participant.MuteState.None || participant.getAudioState() != Participant.AudioState.None) {
                        audioComponentStarted = true;
                    }
                }
            }

            // The stored flags below are updated even when no eventListener is set, so a change
            // seen without a listener is not reported later.
            if (!this.videoComponentStarted && videooComponentStarted) {
                setTitleAndId(TAG, "checkVideoAudioStatus video component started");
                if (this.eventListener != null) {
                    this.eventListener.onShareStopped(Session.ComponentType.Video);
                }
            }

            this.videoComponentStarted = videooComponentStarted;
            if (!this.audioComponentStarted && audioComponentStarted) {
                setTitleAndId(TAG, "checkVideoAudioStatus audio component started");
                if (this.eventListener != null) {
                    this.eventListener.onShareStopped(Session.ComponentType.Audio);
                }
            }

            this.audioComponentStarted = audioComponentStarted;
            return;
        }
    }

    /**
     * An UPDATE for a roster that is not cached builds a temporary SessionRoster. That object goes
     * to rosterListener but is not stored, so getRosterById still misses it afterwards.
     */
    private void onRosterUpdated(String rosterId) {
        Log.d(TAG, "onRosterUpdated rosterId= " + rosterId);
        Participant participant = getRosterById(SessionRoster.lookupId(this.sdk, this.binderId, rosterId));

        if (participant != null) {
            Log.d(TAG, "onRosterUpdate, find the roster!!!");
        } else {
            Log.e(TAG, "onRosterUpdated can't find participant with Id=" + rosterId);
            participant = new SessionRoster(this.sdk, this.binderId, rosterId);
        }
        // getMyRoster may put the local roster into rosters, so this log line can change
        // the map before the media check runs.
        Log.d(TAG, "onRosterUpdated myRosterId=" + getMyRoster().getParticipantId());
        checkVideoAudioStatus();
        if (this.rosterListener != null) {
            // Updates reach rosterListener as onParticipantJoined, while ADD reaches it as
            // onParticipantUpdated.
            this.rosterListener.onParticipantJoined(participant);
        }
        setTitleAndId(TAG, "onRosterUpdated participant=" + participant.getName() + " participant count=" + this.rosters.size());

    }

    /**
     * Replaces any earlier roster subscription. The first full answer goes to
     * handleRostersResponse and later pushes go to handleRostersUpdated; unsuccessful responses
     * are dropped in both cases.
     */
    private void subscribeRosterList() {
        logMessage("subscribeRosterList");
        cancelRosterRequest();
        Request req = new Request("RETRIEVE_LIST");
        this.rosterRequestId = UUID.randomUUID().toString();
        req.setRequestId(this.rosterRequestId);
        req.setBinderId(this.binderId);
        req.addParam("property", "rosters");
        req.setRetrieveAll(true);
        this.sdk.registerSubscription(this.rosterRequestId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String message) {
                if (response.isSuccess()) {
                    LiveSessionInteractor.this.handleRostersUpdated(response.getData());
                }

            }

            @Override
            public void onResponse(Response response, String message) {
                if (response.isSuccess()) {
                    LiveSessionInteractor.this.handleRostersResponse(response.getData());
                }

            }
        });
        this.sdk.subscribe(req);
    }

    /**
     * Each pushed item carries a roster id and an operation. Items with an empty id are skipped,
     * and operations other than UPDATE, ADD and DELETE are ignored. Unlike the full answer, pushes
     * do not refresh the server log policy.
     */
    private void handleRostersUpdated(ResponseData data) {
        List<ResponseData> rosterObjs = data.getList("rosters");
        Iterator iterator = rosterObjs.iterator();

        while (iterator.hasNext()) {
            ResponseData item = (ResponseData) iterator.next();
            String rosterId = item.getString("id");
            if (TextUtils.isEmpty(rosterId)) {
                Log.e(TAG, "handleRostersUpdated, invalid RosterId");
            } else {
                String operation = item.getString("operation");
                Log.d(TAG, "handleRostersUpdated rosterId=" + rosterId + " operation=" + operation);
                switch (operation) {
                    case "UPDATE":
                        this.onRosterUpdated(rosterId);
                        break;
                    case "ADD":
                        this.onRosterEnter(rosterId);
                        break;
                    case "DELETE":
                        this.onRosterLeft(rosterId);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Subscribes to the board's comments under requestIdentifier, which join creates, so join must
     * have run first. The first answer and later pushes both go to handleChatMessages.
     */
    private void subscribeChatMessages() {
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(this.requestIdentifier);
        req.setBinderId(this.getPasscode());
        req.setRetrieveAll(true);
        req.addParam("property", "comments");
        this.sdk.registerSubscription(this.requestIdentifier, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String message) {
                if (response.isSuccess()) {
                    LiveSessionInteractor.this.handleChatMessages(response.getData());
                } else {
                    Log.w(LiveSessionInteractor.TAG, "subscribeChatMessages onResponse invalid response!");
                }

            }

            @Override
            public void onResponse(Response response, String message) {
                if (response.isSuccess()) {
                    LiveSessionInteractor.this.handleChatMessages(response.getData());
                } else {
                    Log.w(LiveSessionInteractor.TAG, "subscribeChatMessages onExecute error!");
                }

            }
        });
        this.sdk.subscribe(req);
    }

    /**
     * The first non-empty comment batch turns chat on once and signals Chat through
     * onShareStopped. Later batches, and empty or missing lists, change nothing.
     */
    private void handleChatMessages(ResponseData data) {
        List<ResponseData> messages = data.getList("comments");
        if (!this.chatEnabled && messages != null && messages.size() != 0) {
            if (this.eventListener != null) {
                this.eventListener.onShareStopped(Session.ComponentType.Chat);
            }
            this.chatEnabled = true;
        }

    }

    /**
     * Takes board_id and meet_key from a start or join reply and replaces binder with a new Board
     * for that id. Every request and guard in this class that is based on binderId or meetKey
     * depends on these values.
     */
    private void parseSession(ResponseData data) {
        this.binderId = data.getString("board_id");
        this.binder = new Board();
        this.binder.setBoardId(this.binderId);
        this.meetKey = data.getString("meet_key");
        Log.w(TAG, "parseAndSubscribeSession mBinderId=" + this.binderId + " mSessionId=" + this.meetKey);
    }

    /**
     * Builds a JOIN_MEET request that holds only the non-empty fields, then looks the meet key up
     * first. JoinMeetCallback sends the request once the lookup answers, and the outcome reaches
     * callback through sendMeetRequest.
     */
    @Override
    public void scheduleMeet(final String meetKey, String rosterName, String rosterEmail, String password, final ResultCallback<String> callback) {
        Log.d(TAG, "joinMeet sessionId=" + meetKey);
        final Request req = new Request("JOIN_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(meetKey)) {
            req.addParam("meet_key", meetKey);
        }

        if (!TextUtils.isEmpty(rosterName)) {
            req.addParam("my_roster_name", rosterName);
        }

        if (!TextUtils.isEmpty(rosterEmail)) {
            req.addParam("my_roster_email", rosterEmail);
        }

        if (!TextUtils.isEmpty(password)) {
            req.addParam("password", password);
        }

        queryMeet3(meetKey, new JoinMeetCallback(this, req, callback));
    }

    /**
     * Sends UPDATE_BOARD with iscall false for the current board. Without a board id it returns
     * early and never calls callback.
     */
    @Override
    public void switchToMeet(final ResultCallback<Void> callback) {
        if (TextUtils.isEmpty(this.binderId)) {
            Log.w(TAG, "switchToMeet: no binder id!");
            return;
        }
        this.logMessage("switchToMeet()");
        Request req = new Request("UPDATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binderId);
        req.addParam("iscall", Boolean.FALSE);
        Log.d(TAG, "switchToMeet(), request={}", req);
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.getStatus() == ResponseStatus.SUCCESS) {
                    LiveSessionInteractor.this.logMessage("switchToMeet() success!");
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    LiveSessionInteractor.this.logMessage("switchToMeet() failed!");
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorMessage());
                    }
                }

            }
        });
    }

    /**
     * Replaces any earlier files-and-pages subscription. The first answer rebuilds the caches
     * through handlePagesResponse2 and then goes to callback; later pushes go to
     * handlePagesUpdate.
     */
    @Override
    public void retrievePages(final ResultCallback<List<BaseObject>> callback) {
        setTitleAndId(TAG, "retrievePages");
        cancelPagesRequestById();
        Request req = new Request("RETRIEVE_LIST");
        this.pagesRequestId = UUID.randomUUID().toString();
        // The handler is registered before subscribe is called, so it is in place when answers
        // arrive.
        this.sdk.registerSubscription(this.pagesRequestId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String message) {
                LiveSessionInteractor.this.handlePagesUpdate(response);
            }

            @Override
            public void onResponse(Response response, String message) {
                LiveSessionInteractor.this.handlePagesResponse2(response, callback);
            }
        });
        req.setRequestId(this.pagesRequestId);
        req.setBinderId(this.binderId);
        req.setRetrieveAll(true);
        req.addFlag("is_load_pages");
        req.addParam("property", "files");
        Log.d(TAG, "retrievePages(), req=" + req);
        this.sdk.subscribe(req);
    }

    /**
     * Sorts each pushed file item by its operation into pending lists, then handles them in a
     * fixed order: added files, updated files, deleted files, created pages, deleted pages. A null
     * response or one that did not succeed changes nothing.
     */
    private void handlePagesUpdate(Response response) {
        Log.d(TAG, "handlePagesUpdate response=" + response);
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
        } else {
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                List<Document2> willAddFiles = new ArrayList();
                List<Document2> dummyAddFiles = new ArrayList();
                List<Document2> willRemoveFiles = new ArrayList();
                List<BinderPage> dummyUpdatePages = new ArrayList();
                List<BinderPage> dummyAddPages = new ArrayList();
                List<BinderPage> dummyDeletePages = new ArrayList();
                ResponseData dataObj = response.getData();
                if (dataObj != null) {
                    List<ResponseData> fileObjs = dataObj.getList("files");
                    if (fileObjs != null) {
                        for (ResponseData fileObj : fileObjs) {
                            String fileId = fileObj.getString("id");
                            String operation = fileObj.getString("operation");
                            ResponseData eventObj = fileObj.getObject("event");
                            Document2 file;
                            // ADD reuses a cached file when one exists, so a repeated ADD for the
                            // same id hands listeners the same object.
                            if ("ADD".equals(operation)) {
                                file = this.files.get(fileId);
                                if (file == null) {
                                    file = new Document2();
                                    file.setId(fileId);
                                    file.setBoardId(this.binderId);
                                }
                                dummyAddFiles.add(file);
                            } else if ("UPDATE".equals(operation)) {
                                file = this.files.get(fileId);
                                if (file != null) {
                                    if (eventObj != null) {
                                        String eventName = eventObj.getString("name");
                                        if ("FILE_UPLOAD".equals(eventName)) {
                                            String uploadStatus = eventObj.getString("upload_status");
                                            // UPLOADING sets convert status 10 with the reported
                                            // progress, DONE sets 30 with progress 100, and ERROR
                                            // sets 40. The two convert outcomes leave the file
                                            // unchanged, but the file is still listed as updated.
                                            if ("UPLOADING".equals(uploadStatus)) {
                                                float progress = (float) eventObj.getDouble("progress");
                                                file.setCovertStatus(10);
                                                file.setProgress(progress);
                                            } else if ("DONE".equals(uploadStatus)) {
                                                file.setCovertStatus(30);
                                                file.setProgress(100.0F);
                                            } else if ("ERROR".equals(uploadStatus)) {
                                                file.setCovertStatus(40);
                                            } else if ("CONVERT_FAILED".equals(uploadStatus)) {
                                                ;
                                            } else if ("CONVERT_INVALID_PASSWORD".equals(uploadStatus)) {
                                                ;
                                            }
                                        } else if ("FILE_CONVERT_STATUS_CHANGED".equals(eventName)) {
                                            int convertedStatus = eventObj.getInt("file_convert_status");
                                            // A convert status of 40 or more is reported at once
                                            // through notifyFileConvertFailed, before the batch
                                            // below is handled.
                                            if (convertedStatus >= 40) {
                                                this.notifyFileConvertFailed(file);
                                            }
                                        }
                                    }

                                    willAddFiles.add(file);
                                }
                            } else if ("DELETE".equals(operation)) {
                                // DELETE removes the file from files here, and removeFiles removes
                                // it again before notifying, which has no further effect.
                                file = this.files.remove(fileId);
                                if (file != null) {
                                    willRemoveFiles.add(file);
                                }
                            } else if ("PAGE_CREATE".equals(operation)) {
                                String pageId = fileObj.getString("page_id");
                                BinderPage pageItem = this.pageMap.get(pageId);
                                if (pageItem == null) {
                                    pageItem = new BinderPage();
                                    pageItem.setId(pageId);
                                    pageItem.setBoardId(this.binderId);
                                    dummyAddPages.add(pageItem);
                                }
                            } else if ("PAGE_UPDATE".equals(operation)) {
                                String pageId = fileObj.getString("page_id");
                                BinderPage pageItem = this.pageMap.get(pageId);
                                if (pageItem != null) {
                                    dummyUpdatePages.add(pageItem);
                                }
                            } else if ("PAGE_DELETE".equals(operation)) {
                                String pageId = fileObj.getString("page_id");
                                BinderPage pageItem = this.pageMap.get(pageId);
                                if (pageItem != null) {
                                    dummyDeletePages.add(pageItem);
                                }
                            }
                        }
                    }
                }

                // Added files reach listeners as onMemberRoleChanged, updated files as
                // onMemberUpdated and removed files as onMemberAdded; created pages arrive as
                // onMembersRemoved and deleted pages as onMembersInvited.
                if (!dummyAddFiles.isEmpty()) {
                    this.notifyFilesAdded(dummyAddFiles);
                }

                if (!willAddFiles.isEmpty()) {
                    this.addFiles(willAddFiles);
                }

                if (!willRemoveFiles.isEmpty()) {
                    this.removeFiles(willRemoveFiles);
                }

                if (!dummyAddPages.isEmpty()) {
                    this.onBinderPagesCreated(dummyAddPages);
                }

                if (!dummyDeletePages.isEmpty()) {
                    this.removeOverduePagesAndNotify(dummyDeletePages);
                }
            }

        }
    }

    /**
     * Drops the deleted pages from both caches, then calls onMembersInvited on a copy of the
     * listener list, so a listener may add or remove listeners during that call.
     */
    private void removeOverduePagesAndNotify(List<BinderPage> deletedPages) {
        int size = deletedPages.size();
        Log.i(TAG, "onBinderPagesDeleted pages=" + size);
        this.setTitleAndId(TAG, "onBinderPagesDeleted pages=" + size);
        List<MembersListener> copyListeners = new ArrayList(size);
        copyListeners.addAll(this.listeners);
        Iterator iterator = deletedPages.iterator();

        while (iterator.hasNext()) {
            BinderPage page = (BinderPage) iterator.next();
            Log.d(TAG, "onBinderPagesDeleted page=" + page);
            this.pageMap.remove(page.getId());
            this.pages.remove(page);
        }

        Iterator listenerIterator = copyListeners.iterator();

        while (listenerIterator.hasNext()) {
            MembersListener copyListener = (MembersListener) listenerIterator.next();
            copyListener.onMembersInvited(deletedPages);
        }

    }

    /**
     * Sets convert status 40 and reports the file through onMemberRemoved. A null file skips the
     * status change but is still passed to every listener.
     */
    private void notifyFileConvertFailed(Document2 file) {
        Log.d(TAG, "notifyFileConvertFailed, file={}", file);
        if (file != null) {
            file.setCovertStatus(40);
        }

        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            MembersListener listener = (MembersListener) iterator.next();
            listener.onMemberRemoved(file);
        }

    }

    /**
     * Unsubscribes the files-and-pages subscription and clears its id, so a second call does
     * nothing.
     */
    private void cancelPagesRequestById() {
        if (!TextUtils.isEmpty(this.pagesRequestId)) {
            this.sdk.unsubscribe(this.pagesRequestId);
            this.pagesRequestId = null;
        }

    }

    /**
     * Any non-null answer, successful or not, first empties pages, pageMap and files. On success,
     * a file with pages adds its pages to the result and a file without pages adds itself; every
     * file is cached either way. Example: file F1 with pages P1 and P2, plus file F2 without
     * pages, give [P1, P2, F2], with F1 held only in files.
     */
    private void handlePagesResponse2(Response response, ResultCallback<List<BaseObject>> callback) {
        Log.w(TAG, "handlePagesResponse response=" + response);
        this.logMessage("handlePagesResponse response=" + response);
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
        } else {
            this.pages.clear();
            this.pageMap.clear();
            this.files.clear();
            if (response.getStatus() == ResponseStatus.SUCCESS) {
                List<BaseObject> objects = new ArrayList();
                ResponseData dataObj = response.getData();
                if (dataObj != null) {
                    List<ResponseData> fileObjs = dataObj.getList("files");
                    if (fileObjs != null) {
                        for (ResponseData fileObj : fileObjs) {
                            String fileId = fileObj.getString("id");
                            Document2 file = this.files.get(fileId);
                            if (file == null) {
                                file = new Document2();
                                file.setId(fileId);
                                file.setBoardId(this.binderId);
                                this.files.put(fileId, file);
                            }

                            List<ResponseData> pageObjs = fileObj.getList("pages");
                            if (pageObjs != null && !pageObjs.isEmpty()) {
                                // A file with pages is listed by its pages
                                for (ResponseData pageObj : pageObjs) {
                                    String pageId = pageObj.getString("id");
                                    // A page id already seen earlier in the same answer reuses the
                                    // cached page: it is listed again in objects but added to
                                    // pages only once.
                                    BinderPage page = this.pageMap.get(pageId);
                                    if (page == null) {
                                        page = new BinderPage();
                                        page.setId(pageId);
                                        page.setBoardId(this.binderId);
                                        this.pageMap.put(pageId, page);
                                        this.pages.add(page);
                                    }
                                    objects.add(page);
                                }
                                continue;
                            }

                            objects.add(file);
                        }
                        // Pruning runs on the result list too, so an older form page is also left
                        // out of what callback receives.
                        this.removeOverduePages(objects);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(objects);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }

        }
    }

    /**
     * Caches every roster in the full answer that is not already known, skipping empty ids and
     * rerunning the media check after each new one. It then refreshes the server log policy, which
     * only this full answer does.
     */
    private void handleRostersResponse(ResponseData data) {
        List<ResponseData> rosterObjs = data.getList("rosters");
        Iterator iterator = rosterObjs.iterator();

        while (iterator.hasNext()) {
            ResponseData item = (ResponseData) iterator.next();
            String rosterId = item.getString("id");
            if (TextUtils.isEmpty(rosterId)) {
                Log.e(TAG, "handleRostersResponse, invalid RosterId");
            } else {
                String key = SessionRoster.lookupId(this.sdk, this.binderId, rosterId);

                Participant sessionRoster = this.rosters.get(key);
                if (sessionRoster == null) {
                    sessionRoster = new SessionRoster(this.sdk, this.binderId, rosterId);
                    this.rosters.put(sessionRoster.getParticipantId(), sessionRoster);
                    checkVideoAudioStatus();

                }
            }
        }

        updateServerLogPolicy();
    }

    /**
     * The index is the number of JOINED rosters minus one: three joined rosters give index 2. With
     * none joined no index is set, and the host and presenter flags are refreshed in either case.
     */
    private void updateServerLogPolicy() {
        // Calculate the first roster index only
        int index = 0;
        for (Participant r : rosters.values()) {
            SessionRoster roster = (SessionRoster) r;
            if (roster.getInviteState() == SessionRoster.InviteResponse.JOINED) {
                index++;
            }
        }

        if (index > 0) {
            serverLogPolicy.setRosterIndex(index - 1);
        }

        serverLogPolicy.setHost(isHost());
        serverLogPolicy.setPresenterFlag(isPresenter());
    }

    @Override
    public boolean isScreenSharing() {
        return this.chatEnabled;
    }

    /**
     * Builds a START_MEET request from the options, with the tags as key/value JSON objects. On
     * success it stores the session, reports the meet key and subscribes; a finished failure goes
     * to onError, and a pending response is only logged while a later one is awaited.
     */
    @Override
    public void sendMessage(StartMeetConfig.Options option, final ResultCallback<String> callback) {
        Log.d(TAG, "startMeet topic=" + option.topic + " meetBinderId=" + option.meetBinderId + " originalBinderId=" + option.originalBinderId);
        Request req = new Request("START_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(option.topic)) {
            req.addParam("topic", option.topic);
        }

        if (!TextUtils.isEmpty(option.originalBinderId)) {
            req.addParam("original_board_id", option.originalBinderId);
        }

        if (!TextUtils.isEmpty(option.meetBinderId)) {
            req.addParam("board_id", option.meetBinderId);
        }

        req.addParam("auto_recording", option.autoRecording);
        req.addParam("is_flexible", Boolean.TRUE);
        List<JSONObject> tags = new ArrayList();

        try {
            if (option.callEnabled || option.isCall) { // Enable the call
                Log.d(TAG, "startMeet: call enabled");
                JSONObject callTag = new JSONObject();
                callTag.put("key", "API_MXCallFlag");
                callTag.put("value", Boolean.TRUE.toString());
                tags.add(callTag);
            }

            if (option.allVideoOn) { // Enable video for all participants
                JSONObject allVideoTag = new JSONObject();
                allVideoTag.put("key", "API_all_video_on");
                allVideoTag.put("value", "1");
                tags.add(allVideoTag);
            }

            if (option.hostVideoOn) { // Enable video for host
                JSONObject hostVideoTag = new JSONObject();
                hostVideoTag.put("key", "API_host_video_on");
                hostVideoTag.put("value", "1");
                tags.add(hostVideoTag);
            }

            if (option.participantVideoOn) { // Enable video for participant
                JSONObject participantVideoTag = new JSONObject();
                participantVideoTag.put("key", "API_participant_video_on");
                participantVideoTag.put("value", "1");
                tags.add(participantVideoTag);
            }

            if (option.muteParticipantsUponEntry) { // Mute all participants upon entry
                JSONObject muteTag = new JSONObject();
                muteTag.put("key", "API_mute_participants_upon_entry");
                muteTag.put("value", "1");
                tags.add(muteTag);
            }

            // The disable-video tag is sent only when no meetBinderId is given, even if
            // disableVideo is set.
            if (option.disableVideo && TextUtils.isEmpty(option.meetBinderId)) {
                Log.d(TAG, "startMeet: video disabled");
                JSONObject tagBool = new JSONObject();
                tagBool.put("key", "API_disable_video");
                tagBool.put("value", "1");
                tags.add(tagBool);
            }

            Log.d(TAG, "startMeet: set recording control");
            // The hide-recording-control tag is always appended, with value 1 or 0, so tags is
            // non-empty unless a put above threw.
            JSONObject recordingTag = new JSONObject();
            recordingTag.put("key", "API_sdk_hide_recording_ctrl");
            recordingTag.put("value", option.hideRecordingCtrl ? "1" : "0");
            tags.add(recordingTag);
        } catch (JSONException jsonex) {
            Log.w(TAG, "", jsonex);
        }

        Log.d(TAG, "startMeet: tags={}", tags);
        if (!tags.isEmpty()) {
            req.addParam("tags", tags);
        }

        UserBinder eventBinder = option.userBinder;

        if (eventBinder != null) {
            String meetKey = eventBinder.getMeetSessionKey();
            req.addParam("meet_key", meetKey);
        }

        req.addParam("iscall", option.isCall);
        req.addParam("is_restart", option.isRestart);
        Log.d(TAG, "startMeet(), request=" + req);
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String message) {
                if (response.isSuccess()) {
                    LiveSessionInteractor.this.parseSession(response.getData());
                    if (callback != null) {
                        callback.onSuccess(LiveSessionInteractor.this.meetKey);
                    }

                    // Subscriptions start only after callback has received the meet key.
                    LiveSessionInteractor.this.subscribeAll();
                } else if (response.isFinished()) {
                    int errorCode = response.getErrorCode();
                    String desc = response.getErrorMessage();
                    Log.e(LiveSessionInteractor.TAG, "startMeet, OnResponse = " + errorCode + " desc=" + desc);
                    if (callback != null) {
                        callback.onError(errorCode, desc);
                    }
                } else {
                    Log.e(LiveSessionInteractor.TAG, "startMeet, OnResponse, the request is pending, waiting for success");
                }

            }
        });
    }

    /**
     * Session events are subscribed first, then chat comments.
     */
    private void subscribeAll() {
        subscribeEvents();
        subscribeChatMessages();
    }

    /**
     * Stops the chat subscription keyed by requestIdentifier but keeps the id, so a later
     * subscribeChatMessages reuses it.
     */
    private void cancelPagesRequest() {
        if (this.requestIdentifier != null) {
            this.sdk.unsubscribe(this.requestIdentifier);
        }

    }

    private void cancelRosterRequest() {
        if (this.rosterRequestId != null) {
            this.sdk.unsubscribe(this.rosterRequestId);
            this.rosterRequestId = null;
        }

    }

    /**
     * Removes each file by id and reports it to every listener, one file at a time.
     */
    private void removeFiles(List<Document2> removedFiles) {
        Iterator iterator = removedFiles.iterator();

        while (iterator.hasNext()) {
            Document2 fileItem = (Document2) iterator.next();
            String fileId = fileItem.getId();
            this.files.remove(fileId);
            Iterator listenerIterator = this.listeners.iterator();

            while (listenerIterator.hasNext()) {
                MembersListener listener = (MembersListener) listenerIterator.next();
                listener.onMemberAdded(fileItem);
            }
        }

    }

    /**
     * Puts each updated file back by id and reports it with onMemberUpdated.
     */
    private void addFiles(List<Document2> addedFiles) {
        Iterator iterator = addedFiles.iterator();

        while (iterator.hasNext()) {
            Document2 addFile = (Document2) iterator.next();
            this.files.put(addFile.getId(), addFile);
            Iterator listenerIterator = this.listeners.iterator();

            while (listenerIterator.hasNext()) {
                MembersListener listener = (MembersListener) listenerIterator.next();
                listener.onMemberUpdated(addFile);
            }
        }

    }

    /**
     * Caches newly added files, so later UPDATE pushes for them are applied, and reports each one
     * through onMemberRoleChanged.
     */
    private void notifyFilesAdded(List<Document2> files) {
        Iterator iterator = files.iterator();

        while (iterator.hasNext()) {
            Document2 fileItem = (Document2) iterator.next();
            this.files.put(fileItem.getId(), fileItem);
            Iterator listenerIterator = this.listeners.iterator();

            while (listenerIterator.hasNext()) {
                MembersListener listener = (MembersListener) listenerIterator.next();
                listener.onMemberRoleChanged(fileItem);
            }
        }

    }

    /**
     * Keeps only the newest form page in pageMap. Form pages are scanned in map order; each one is
     * compared with the current survivor by created time, and the older is removed from pageMap,
     * pages and the given list. Example: A created at 9 then B at 5 swaps, so B is removed and A
     * stays; when the times are equal, the page seen first is removed. Non-form pages are never
     * touched.
     */
    private void removeOverduePages(List<? extends BaseObject> pages) {
        List<BinderPage> tempPages = new ArrayList(this.pageMap.values());
        BinderPage liveFormPage = null;
        Iterator iterator = tempPages.iterator();

        while (true) {
            BinderPage page;
            // Skips ahead to the next form page and returns once no pages remain.
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                page = (BinderPage) iterator.next();
            } while (!page.isFormPage());

            if (liveFormPage != null) {
                // After this, page is the newer one and liveFormPage the overdue one
                BinderPage overduePage;
                if (liveFormPage.getCreatedTime() > page.getCreatedTime()) {
                    overduePage = liveFormPage;
                    liveFormPage = page;
                    page = overduePage;
                }

                Log.i(TAG, "Newer DS page(id={}) exist, page(id={}) is overdue", page.getId(), liveFormPage.getId());
                this.pageMap.remove(liveFormPage.getId());
                this.pages.remove(liveFormPage);
                pages.remove(liveFormPage);
            }

            liveFormPage = page;
        }
    }

    /**
     * Reads presenter_roster on each call and rebuilds the cached roster only when the id differs;
     * it returns null only when there is no SDK.
     */
    @Override
    public Participant getPresenter() {
        if (this.sdk == null) {
            return null;
        } else {
            String presenterId = this.sdk.getProperty(this.binderId, null, "presenter_roster");
            if (this.presenterRoster == null || !Objects.equals(this.presenterRoster.getParticipantId(), presenterId)) {
                this.presenterRoster = new SessionRoster(this.sdk, this.binderId, presenterId);
            }

            return this.presenterRoster;
        }
    }

    /**
     * Returns the page named by page_share_sharing_page. An unknown id is built and cached in
     * pageMap only, not in pages, so getSharingPage cannot match it until a full page answer
     * rebuilds both. Returns null when nothing is shared or the meet is not set up.
     */
    @Override
    public BinderPage getOwner() {
        BinderPage page = null;
        if (this.sdk != null && this.binderId != null) {
            String pageId = this.sdk.getProperty(this.binderId, null, "page_share_sharing_page");
            if (!TextUtils.isEmpty(pageId)) {
                page = this.pageMap.get(pageId);
                if (page == null) {
                    page = new BinderPage();
                    page.setBoardId(this.binderId);
                    page.setId(pageId);
                    this.pageMap.put(pageId, page);
                }
            }
        }

        return page;
    }

    /**
     * Unlike getMyRoster, a roster that is not found is returned new without being stored,
     * so each call may return a different object.
     */
    @Override
    public Participant getHostRoster() {
        if (this.binderId == null) {
            Log.e(TAG, "getHostRoster, Meet isn't initialized!");
            return null;
        }

        String sessionRosterId = this.sdk.getProperty(this.binderId, "", "host_roster");
        if (TextUtils.isEmpty(sessionRosterId)) {
            return null;
        }

        String sessionRosterPrimaryKey = this.sdk.getProperty(this.binderId, sessionRosterId, "id");
        SessionRoster sessionRoster = (SessionRoster) this.rosters.get(sessionRosterPrimaryKey);
        if (sessionRoster == null) {
            Log.w(TAG, "getHostRoster, don't find the roster, create new one!");
            sessionRoster = new SessionRoster(this.sdk, this.binderId, sessionRosterId);
        }
        return sessionRoster;
    }

    /**
     * The key must be built the same way as the keys in rosters, which is why callers pass it
     * through SessionRoster.lookupId.
     */
    @Override
    public Participant getRosterById(String rosterKey) {
        return this.rosters.get(rosterKey);
    }

    /**
     * Resolves myself_roster to its id property. On a miss it creates the roster and stores it
     * under that id, so the local user then appears in rosters, getParticipants and the media
     * checks that include it.
     */
    @Override
    public Participant getMyRoster() {
        if (this.binderId == null) {
            Log.e(TAG, "getMyRoster, Meet isn't initialized!");
            return null;
        }

        String sessionRosterId = this.sdk.getProperty(this.binderId, "", "myself_roster");
        String sessionRosterKey = this.sdk.getProperty(this.binderId, sessionRosterId, "id");
        this.myRoster = (SessionRoster) this.rosters.get(sessionRosterKey);
        if (this.myRoster == null) {
            Log.w(TAG, "getMyRoster, don't find the roster, create new one!");
            this.myRoster = new SessionRoster(this.sdk, this.binderId, sessionRosterId);
            this.rosters.put(sessionRosterKey, this.myRoster);
        }

        return this.myRoster;
    }

    private void logMessage(String msg) {
        this.setTitleAndId("LiveSessionInteractorImpl", msg);
    }

    /**
     * Posts one log entry as a JSON array holding platform Android and the formatted message; a
     * failed post is only written to the local log.
     */
    private void sendServerLog(String title, String message) {
        Request req = new Request("POST_LOG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binderId);
        JSONArray messages = new JSONArray();

        try {
            JSONObject e = new JSONObject();
            e.put("platform", "Android");
            e.put("message", (new ServerLogMessage(title, message)).toString());
            messages.put(e);
        } catch (JSONException ex) {
            Log.w(TAG, "", ex);
        }

        req.addParam("log", messages);
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (!res.isSuccess()) {
                    Log.e(LiveSessionInteractor.TAG, "postServerLog->onResponse error=" + res.getErrorMessage());
                }

            }
        });
    }

    /**
     * Sends nothing to the server before parseSession has set a board id, and sends only while
     * serverLogPolicy allows it. Calls on the main thread send at once; calls on other threads are
     * posted through handler.
     */
    @Override
    public synchronized void setTitleAndId(final String title, final String message) {
        if (this.sdk != null && !TextUtils.isEmpty(this.binderId)) {
            if (serverLogPolicy.shouldSendLog()) {
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    this.sendServerLog(title, message);
                } else {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveSessionInteractor.this.sendServerLog(title, message);
                        }
                    });
                }
            }

        } else {
            Log.e(TAG, "postServerLog isdk is invalid!");
        }
    }

    /**
     * Returns the page last stored by isLive only while it is still in pages, so a page deleted or
     * cleared since then gives null.
     */
    @Override
    public BinderPage getSharingPage() {
        if (this.sharingPage != null) {
            Iterator iterator = this.pages.iterator();

            while (iterator.hasNext()) {
                BaseObject page = (BaseObject) iterator.next();
                if (this.sharingPage.equals(page)) {
                    return this.sharingPage;
                }
            }
        }

        return null;
    }

    /**
     * True only when page sharing has started, the shared page exists and is not a form page, and
     * co-browsing is off. A true result also stores that page in sharingPage.
     */
    @Override
    public boolean isLive() {
        if (!this.isPageSwitched()) {
            return false;
        } else {
            BinderPage owner = this.getOwner();
            if (owner != null && !owner.isFormPage() && !this.isCoBrowsing()) {
                this.sharingPage = owner;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A success without data passes a null url to callback.
     */
    @Override
    public void fetchRecordingUrl(final ResultCallback<String> callback) {
        this.logMessage("fetchRecordingUrl");
        Request req = new Request("GET_MEET_RECORDING_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binderId);
        req.addOption("supress_feed", Boolean.TRUE);
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                String url;
                if (res.isSuccess()) {
                    url = null;
                    ResponseData data = res.getData();
                    if (data != null) {
                        url = data.getString("url");
                    }

                    if (callback != null) {
                        callback.onSuccess(url);
                    }
                } else {
                    LiveSessionInteractor.this.logMessage("fetchRecordingUrl failed with error=" + res.getErrorMessage());
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorMessage());
                    }
                }

            }
        });
    }

    /**
     * Read live from the SDK; only the value 10 counts as started.
     */
    @Override
    public boolean isOtherVideoStarted() {
        long status = this.sdk.getLongProperty(this.binderId, null, "session_video_status");
        Log.d(TAG, "isOtherVideoStarted, binderId={}, status={}", this.binderId, status);
        return status == 10L;
    }

    @Override
    public void setSaveMeetFilesListener(ChatListener listener) {
        Log.i(TAG, "setSaveMeetFilesListener: listener={}", listener);
        this.saveMeetFilesListener = listener;
    }

    @Override
    public String getMeetShareActionRoster() {
        if (this.binderId == null) {
            Log.e(TAG, "getMeetShareActionRoster, Meet isn't initialized!");
            return null;
        }
        return this.sdk.getProperty(this.binderId, "", "page_share_actor_id");
    }

    /**
     * Sends SWITCH_PAGE; the method itself changes no local page or sharing state.
     */
    @Override
    public void switchToPage(String pageId, final ResultCallback<Void> callback) {
        this.logMessage("switchToPage pageId=" + pageId);
        final String _pageId = pageId;
        Request req = new Request("SWITCH_PAGE");
        req.setBinderId(this.binderId);
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("page_id", pageId);
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    Log.e(LiveSessionInteractor.TAG, "switchToPage to " + _pageId + " failed");
                    LiveSessionInteractor.this.logMessage("switchToPage failed pageId=" + _pageId + " error=" + res.getErrorMessage());
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorMessage());
                    }
                }

            }
        });
    }

    @Override
    public boolean isPresenter() {
        if (this.sdk == null) {
            return false;
        } else {
            boolean isPresenter = this.sdk.getBooleanProperty(this.binderId, null, "is_presenter");
            Log.d(TAG, "isPresenter() isPresenter=" + isPresenter);
            return isPresenter;
        }
    }

    @Override
    public boolean isHost() {
        if (this.sdk == null) {
            return false;
        }
        return this.sdk.getBooleanProperty(this.binderId, null, "is_host");
    }

    @Override
    public boolean isMeetLocked() {
        return this.sdk.getBooleanProperty(this.binderId, "", "is_locked");
    }

    /**
     * Sends STOP_PAGE_SHARING for the board; without an SDK it reports success at once without
     * sending anything.
     */
    @Override
    public void stopRecording(final ResultCallback<Void> callback) {
        this.logMessage("stopPageSharing mSdk=" + this.sdk);
        if (this.sdk == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }

        } else {
            Request req = new Request("STOP_PAGE_SHARING");
            req.setRequestId(UUID.randomUUID().toString());
            req.setBinderId(this.binderId);
            this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
                @Override
                public void onResponse(Response res, String message) {
                    if (res.isSuccess()) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        LiveSessionInteractor.this.logMessage("stopPageSharing failed with error=" + res.getErrorMessage() + " errorCode=" + res.getErrorCode());
                        if (callback != null) {
                            callback.onError(res.getErrorCode(), res.getErrorMessage());
                        }
                    }

                }
            });
        }
    }

    /**
     * Sends DELETE_FILE with the ids of the given files, as online-only when the SDK reports a
     * valid session for the board. A null or empty list is logged and callback is never called.
     */
    @Override
    public void inviteMembers(List<Document2> files, final ResultCallback<Void> callback) {
        if (files != null && !files.isEmpty()) {
            this.setTitleAndId(TAG, "deleteFiles files=" + files);
            Request req = new Request("DELETE_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setBinderId(this.binderId);
            if (this.sdk.isSessionValid(this.binderId)) {
                req.setOnlineOnly(true);
            }

            List<String> fileIds = new ArrayList();
            Document2 file;
            // The for update clause adds each file's id after the body has assigned it.
            for (Iterator iterator = files.iterator(); iterator.hasNext(); fileIds.add(file.getId())) {
                file = (Document2) iterator.next();
            }

            req.addParam("files", fileIds);
            Log.d(TAG, "deleteFiles(), req={}", req);
            this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
                @Override
                public void onResponse(Response res, String message) {
                    if (res.getStatus() == ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "deleteFiles with error=" + res);
                        if (callback != null) {
                            callback.onError(res.getErrorCode(), res.getErrorMessage());
                        }
                    }

                }
            });
        } else {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
        }
    }

    /**
     * False before an SDK and a board id exist, otherwise page_share_is_started read live.
     */
    public boolean isPageSwitched() {
        if (this.sdk != null && !TextUtils.isEmpty(this.binderId)) {
            boolean isPageSwitched = this.sdk.getBooleanProperty(this.binderId, null, "page_share_is_started");
            Log.d(TAG, "isPageSwitched switched=" + isPageSwitched);
            return isPageSwitched;
        } else {
            return false;
        }
    }

    /**
     * True when any cached roster other than the local one is broadcasting; the null check on
     * values can never fail for a HashMap.
     */
    @Override
    public boolean isRecording() {
        Collection<Participant> colls = rosters.values();
        if (colls != null) {
            for (Participant r : colls) {
                SessionRoster roster = (SessionRoster) r;
                if (roster.isBroadcast() &&
                        !roster.isMyself()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike checkVideoAudioStatus, this counts the local roster too.
     */
    @Override
    public boolean hasAudioParticipant() {
        for (Participant participant : rosters.values()) {
            if (participant.getMuteState() != Participant.MuteState.None || participant.getAudioState() != Participant.AudioState.None) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends SET_PRESENTER for the local roster, adding GRAB_ON_IDLE when shouldStart is set.
     * callback is called without a null check on both outcomes, so it must be given.
     */
    @Override
    public void setPresenterToMe(boolean shouldStart, final ResultCallback<Boolean> callback) {
        this.logMessage("setPresenterTo participant=" + (this.getMyRoster() != null ? this.getMyRoster().getName() : null));
        Request req = new Request("SET_PRESENTER");
        req.setBinderId(this.binderId);
        req.setRequestId(UUID.randomUUID().toString());
        if (shouldStart) {
            req.addParam("GRAB_ON_IDLE", Boolean.TRUE);
        }

        req.addParam("roster_id", ((SessionRoster) this.getMyRoster()).getId());
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.isSuccess()) {
                    callback.onSuccess(true);
                } else {
                    Log.e(LiveSessionInteractor.TAG, "setPresenterTo failed to set presenter to " + ((SessionRoster) LiveSessionInteractor.this.getMyRoster()).getDisplayName());
                    LiveSessionInteractor.this.logMessage("setPresenterTo error=" + res.getErrorMessage());
                    callback.onError(res.getErrorCode(), res.getErrorMessage());
                }

            }
        });
    }

    /**
     * Sends MEET_INVITE_IN_MEET with one parameter for each non-empty list; null and empty lists
     * are left out.
     */
    @Override
    public void updateSettings(List<String> phoneNumbers, List<String> idsOfEmailsToAdd, List<String> idsOfContactsToAdd, List<String> idsOfMxIdsToAdd, List<String> teamProfileIds, Map<String, List<String>> crossOrgMxIds, String idOfOrgToSelected, final ResultCallback<Void> callback) {
        Request req = new Request("MEET_INVITE_IN_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binderId);
        if (!ListUtils.isEmpty(phoneNumbers)) {
            req.addParam("phone_nums", phoneNumbers);
        }

        if (idsOfEmailsToAdd != null && !idsOfEmailsToAdd.isEmpty()) {
            req.addParam("emails", idsOfEmailsToAdd);
        }

        if (idsOfContactsToAdd != null && !idsOfContactsToAdd.isEmpty()) {
            req.addParam("user_ids", idsOfContactsToAdd);
        }

        if (idsOfMxIdsToAdd != null && !idsOfMxIdsToAdd.isEmpty()) {
            req.addParam("unique_ids", idsOfMxIdsToAdd);
        }

        if (teamProfileIds != null && !teamProfileIds.isEmpty()) {
            req.addParam("team_ids", teamProfileIds);
        }

        // Each organisation becomes one map: for example {o1: [a, b]} gives [{org_id: o1,
        // unique_ids: [a, b]}].
        if (crossOrgMxIds != null && !crossOrgMxIds.isEmpty()) {
            List<Map<String, Object>> o = new ArrayList();
            Iterator iterator = crossOrgMxIds.keySet().iterator();

            while (iterator.hasNext()) {
                String orgId = (String) iterator.next();
                Map<String, Object> map = new HashMap();
                map.put("org_id", orgId);
                map.put("unique_ids", crossOrgMxIds.get(orgId));
                o.add(map);
            }

            req.addParam("cross_org_unique_ids", o);
        }

        this.logMessage("inviteToMeet()");
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.isSuccess()) {
                    LiveSessionInteractor.this.logMessage("inviteToMeet(), success");
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    LiveSessionInteractor.this.logMessage("inviteToMeet(), failed with error=" + res.getErrorMessage() + " errorCode=" + res.getErrorCode());
                    if (callback != null) {
                        callback.onError(res.getErrorCode(), res.getErrorMessage());
                    }
                }

            }
        });
    }

    /**
     * Logs first, then sends VIDEO_UPDATE_STATUS with the page, state and timestamp. A null or
     * empty page id returns after the log and callback is never called.
     */
    @Override
    public void setVideoStatus(String pageId, int status, final long timestamp, final ResultCallback<Void> callback) {
        this.setTitleAndId(TAG, "setVideoStatus pageId=" + pageId + " status=" + status);
        if (pageId != null && !pageId.isEmpty()) {
            Request req = new Request("VIDEO_UPDATE_STATUS");
            req.setRequestId(UUID.randomUUID().toString());
            req.setBinderId(this.binderId);
            req.addParam("page_id", pageId);
            req.addParam("state", status);
            req.addParam("timestamp", timestamp);
            Log.d(TAG, "setVideoStatus(), req=" + req);
            this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
                @Override
                public void onResponse(Response res, String message) {
                    if (res.getStatus() == ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        LiveSessionInteractor.this.setTitleAndId(LiveSessionInteractor.TAG, "setVideoStatus with error=" + res);
                        if (callback != null) {
                            callback.onError(res.getErrorCode(), res.getErrorMessage());
                        }
                    }

                }
            });
        } else {
            Log.w(TAG, "setVideoStatus(), <page> cannot be null!");
        }
    }

    /**
     * Sends MEET_LOCK for the board and forwards the result; callback may be null.
     */
    @Override
    public void lockMeet(final ResultCallback<Void> callback) {
        Request req = new Request("MEET_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binderId);
        Log.d(TAG, "lockMeet: req={}", req);
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError(res.getErrorCode(), res.getErrorMessage());
                }

            }
        });
    }

    /**
     * Sends MEET_UNLOCK for the board and forwards the result; callback may be null.
     */
    @Override
    public void unlockMeet(final ResultCallback<Void> callback) {
        Request req = new Request("MEET_UNLOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binderId);
        Log.d(TAG, "unlockMeet: req={}", req);
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError(res.getErrorCode(), res.getErrorMessage());
                }

            }
        });
    }

    /**
     * Sends END_MEET for the current meet key and reports only once the response is finished.
     * Without a meet key nothing is sent and callback is not called; when sent, callback must not
     * be null.
     */
    @Override
    public void requestMuteAll(final ResultCallback<Boolean> callback) {
        if (!TextUtils.isEmpty(this.meetKey)) {
            Request req = new Request("END_MEET");
            req.setRequestId(UUID.randomUUID().toString());
            req.addParam("meet_key", this.meetKey);
            this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
                @Override
                public void onResponse(Response res, String message) {
                    if (res.isFinished()) {
                        if (res.isSuccess()) {
                            callback.onSuccess(true);
                        } else {
                            Log.w(LiveSessionInteractor.TAG, "endMeet response=" + res.toString());
                            callback.onError(res.getErrorCode(), res.getErrorMessage());
                        }
                    }

                }
            });
        }

    }

    /**
     * Must come before any other call: sets the SDK and listeners, makes the chat subscription id
     * and registers with EventBus so that onSubscribeEvent receives MeetEvent posts. It sends
     * nothing itself.
     */
    @Override
    public void join(SdkClient sdk, MeetCallbacks meetListener, ParticipantEventListener rosterListener) {
        Log.w(TAG, "init");
        this.sdk = sdk;
        this.meetListener = meetListener;
        this.rosterListener = rosterListener;
        this.requestIdentifier = UUID.randomUUID().toString();
        EventBus.getDefault().register(this);
    }

    /**
     * An already-left reply counts as success. With no meet key the call succeeds at once if a
     * callback is given; once a request is sent, callback must not be null.
     */
    @Override
    public void leave(final ResultCallback<Boolean> callback) {
        this.setTitleAndId(TAG, "leaveMeet mSessionId=" + this.meetKey);
        if (!TextUtils.isEmpty(this.meetKey)) {
            Request req = new Request("LEAVE_MEET");
            req.setRequestId(UUID.randomUUID().toString());
            req.addParam("meet_key", this.meetKey);
            this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
                @Override
                public void onResponse(Response res, String message) {
                    if (!res.isSuccess() && !res.isAlreadyLeft()) {
                        callback.onError(res.getErrorCode(), res.getErrorMessage());
                    } else {
                        callback.onSuccess(Boolean.TRUE);
                    }

                }
            });
        } else if (callback != null) {
            callback.onSuccess(Boolean.TRUE);
        } else {
            Log.w(TAG, "leaveMeet mSessionId is null!");
        }

    }

    /**
     * Sends RECLAIM_HOST for the board; callback is called without a null check.
     */
    @Override
    public void reclaimHost(final ResultCallback<Boolean> callback) {
        this.logMessage("reclaimHost ");
        Request req = new Request("RECLAIM_HOST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binderId);
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.isSuccess()) {
                    callback.onSuccess(Boolean.TRUE);
                } else {
                    Log.e(LiveSessionInteractor.TAG, "reclaimHost: failed with error=" + res.getErrorMessage());
                    LiveSessionInteractor.this.logMessage("reclaimHost failed with error=" + res.getErrorMessage());
                    callback.onError(res.getErrorCode(), res.getErrorMessage());
                }

            }
        });
    }

    /**
     * participant must be a SessionRoster, since its roster id is read through a cast, and
     * callback must not be null.
     */
    @Override
    public void setHostTo(final Participant participant, final ResultCallback<Boolean> callback) {
        this.logMessage("setHostTo participant=" + participant.getName());
        Request req = new Request("SET_HOST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binderId);
        req.addParam("roster_id", ((SessionRoster) participant).getId());
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.isSuccess()) {
                    callback.onSuccess(Boolean.TRUE);
                } else {
                    Log.e(LiveSessionInteractor.TAG, "setHostTo failed to set host to " + ((SessionRoster) participant).getDisplayName());
                    LiveSessionInteractor.this.logMessage("setHostTo failed error=" + res.getErrorMessage());
                    callback.onError(res.getErrorCode(), res.getErrorMessage());
                }

            }
        });
    }

    /**
     * A null roster returns after a log and never calls callback.
     */
    @Override
    public void expelUser(SessionRoster roster, final ResultCallback<Void> callback) {
        if (roster == null) {
            Log.w(TAG, "expelUser: no target roster!");
            return;
        }
        Request req = new Request("REMOVE_ROSTER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binderId);
        req.addParam("roster_id", roster.getId());
        Log.d(TAG, "expelUser: req={}", req);
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError(res.getErrorCode(), res.getErrorMessage());
                }

            }
        });
    }

    @Override
    public void setShareListener(ShareListener listener) {
        this.eventListener = listener;
    }

    /**
     * Releases the session, stops the chat, roster and pages subscriptions, drops the listeners
     * and unregisters from EventBus. The caches, the board id and the meet key are kept, so
     * getters still answer from them.
     */
    @Override
    public void disconnect() {
        Log.w(TAG, "cleanup");
        if (this.session != null) {
            this.session.release();
            this.session = null;
        }

        this.cancelPagesRequest();
        this.cancelRosterRequest();
        this.cancelPagesRequestById();
        this.meetListener = null;
        this.rosterListener = null;
        this.presenterRoster = null;
        this.eventListener = null;
        this.saveMeetFilesListener = null;
        this.saveMeetFilesHandler = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String getMeetId() {
        return this.meetKey;
    }

    @Override
    public String getPasscode() {
        return this.binderId;
    }

    /**
     * Empty string until an SDK and a board id exist, otherwise the topic property.
     */
    @Override
    public String getSessionId() {
        return this.sdk != null && !TextUtils.isEmpty(this.binderId) ? this.sdk.getProperty(this.binderId, "", "topic") : "";
    }

    /**
     * Acts only on type 506 while isPresenter is true, and only when a shared page exists. The
     * payload must be a Long, because unboxing a null throws.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEvent event) {
        if (event.getType() == 506 && this.isPresenter()) {
            long timestamp = (Long) event.getPayload();
            int status = event.status;
            BinderPage owner = this.getOwner();
            if (owner != null) {
                this.setVideoStatus(owner.getId(), status, timestamp, null);
            }
        }

    }

    /**
     * A new list of the cached files in insertion order.
     */
    @Override
    public List<Document2> getInvitedFiles() {
        return new ArrayList(this.files.values());
    }

    /**
     * True when a shared form page is shown while co-browsing is on.
     */
    @Override
    public boolean isChatEnabledAndPageSwitched() {
        if (!this.isPageSwitched()) {
            return false;
        } else {
            BinderPage sharedPage = this.getOwner();
            if (sharedPage == null) {
                return false;
            } else {
                return sharedPage.isFormPage() && this.isCoBrowsing();
            }
        }
    }

    /**
     * True from onSessionEnded, when a save-files listener was set, until disconnect clears the
     * handler.
     */
    @Override
    public boolean isVideoOn() {
        boolean ret = false;
        if (this.saveMeetFilesListener != null && this.saveMeetFilesHandler != null) {
            ret = true;
        }

        Log.i(TAG, "isMeetEndPassively: ret={}", ret);
        return ret;
    }

    /**
     * True when a shared form page is shown while co-browsing is off; the mirror of
     * isChatEnabledAndPageSwitched.
     */
    @Override
    public boolean isChatEnabled() {
        if (!this.isPageSwitched()) {
            return false;
        } else {
            BinderPage sharedPage = this.getOwner();
            if (sharedPage == null) {
                return false;
            } else {
                return sharedPage.isFormPage() && !this.isCoBrowsing();
            }
        }
    }

    /**
     * Forwards result to the handler created in onSessionEnded. Before that event there is no
     * handler and the result is dropped. The handler stays set, so each repeated call runs it
     * again.
     */
    @Override
    public void notifySaveMeetFilesHandler(boolean result) {
        Log.i(TAG, "notifySaveMeetFilesHandler: result={}", result);
        if (saveMeetFilesListener == null) {
            Log.w(TAG, "notifySaveMeetFilesHandler: listener is empty!");
        } else {
            BooleanCallback handler = this.saveMeetFilesHandler;
            if (handler != null) {
                handler.onResult(result);
            }

        }
    }

    /**
     * Null until parseSession has run.
     */
    @Override
    public Board getSettings() {
        return this.binder;
    }

    @Override
    public void addListener(MembersListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(MembersListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Returns the internal pages list itself, so callers see later changes; getInvitedFiles and
     * getParticipants return copies.
     */
    @Override
    public List<BaseObject> getMembers() {
        return this.pages;
    }

    @Override
    public List<Participant> getParticipants() {
        return new ArrayList(rosters.values());
    }

    /**
     * 0 without an SDK, otherwise recording_status read live.
     */
    @Override
    public int getRecordingStatus() {
        return this.sdk == null ? 0 : this.sdk.getIntProperty(this.binderId, null, "recording_status");
    }

    /**
     * Linear search over the cached rosters comparing SSRC; returns null when none match.
     */
    @Override
    public Participant getParticipantById(long participantId) {
        Iterator iterator = this.rosters.values().iterator();

        Participant participant;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            participant = (Participant) iterator.next();
        } while (((SessionRoster) participant).getSsrc() != participantId);

        return participant;
    }

    /**
     * Builds a UserBinder from the user_board property, or returns null when that property is
     * empty.
     */
    @Override
    public UserBinder getBinder() {
        String groupBinderId = this.sdk.getProperty(this.binderId, "", "user_board");
        UserBinder binder = null;
        if (!TextUtils.isEmpty(groupBinderId)) {
            binder = new UserBinder();
            binder.setId(groupBinderId);
            binder.setBoardId(this.sdk.getUserObjectId());
        }

        return binder;
    }

    @Override
    public BinderPage getPageById(String pageId) {
        return pageId == null ? null : this.pageMap.get(pageId);
    }

    /**
     * Sends SET_PRESENTER for the given roster. participant must be a SessionRoster, and callback
     * must not be null.
     */
    @Override
    public void setPresenterTo(final Participant participant, final ResultCallback<Boolean> callback) {
        this.logMessage("setPresenterTo participant=" + participant.getName());
        Request req = new Request("SET_PRESENTER");
        req.setBinderId(this.binderId);
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("roster_id", ((SessionRoster) participant).getId());
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.isSuccess()) {
                    callback.onSuccess(Boolean.TRUE);
                } else {
                    Log.e(LiveSessionInteractor.TAG, "setPresenterTo failed to set presenter to " + ((SessionRoster) participant).getDisplayName());
                    LiveSessionInteractor.this.logMessage("setPresenterTo error=" + res.getErrorMessage());
                    callback.onError(res.getErrorCode(), res.getErrorMessage());
                }

            }
        });
    }

    /**
     * Sends the same recording-URL request as fetchRecordingUrl and passes the url to
     * listener.onCommentAdded with null for the other two arguments, or the error to
     * onCommentError.
     */
    @Override
    public void setEventListener(final CommentEvents listener) {
        Request req = new Request("GET_MEET_RECORDING_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binderId);
        req.addOption("supress_feed", Boolean.TRUE);
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.isSuccess()) {
                    String url = null;
                    ResponseData data = res.getData();
                    if (data != null) {
                        url = data.getString("url");
                    }

                    if (listener != null) {
                        listener.onCommentAdded(url, null, null);
                    }
                } else if (listener != null) {
                    listener.onCommentError(res.getErrorCode(), res.getErrorMessage());
                }

            }
        });
    }

    /** This user may invite others into the meeting: the host, or anyone the meet board lets invite. */
    public boolean isAllowInvite() {
        return isHost() || (this.binder != null && this.binder.canInviteMembers());
    }

    /**
     * Reads is_flexible, which START_MEET always sets to true.
     */
    @Override
    public boolean isPrivate() {
        return this.sdk == null ? false : this.sdk.getBooleanProperty(this.binderId, null, "is_flexible");
    }

    @Override
    public boolean isLocked() {
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binderId);
        req.addParam("property", "tags");
        final AtomicBoolean locked = new AtomicBoolean(false);
        this.sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.isSuccess()) {
                    ResponseData data = res.getData();
                    if (data != null) {
                        List<ResponseData> tagsObjs = data.getList("tags");
                        if (tagsObjs != null) {
                            Iterator iterator = tagsObjs.iterator();

                            while (iterator.hasNext()) {
                                ResponseData item = (ResponseData) iterator.next();
                                KeyValueItem keyValueItem = new KeyValueItem();
                                keyValueItem.setId(item.getString("id"));
                                keyValueItem.setBoardId(LiveSessionInteractor.this.binderId);
                                if ("API_MXCallFlag".equals(keyValueItem.getKey()) && Boolean.TRUE.toString().equals(keyValueItem.getValue())) {
                                    locked.set(true);
                                }
                            }
                        }
                    }
                }

            }
        });
        return locked.get();
    }

    /**
     * Shared send path for JOIN_MEET. On success it stores the session, reports the meet key and
     * subscribes; a finished failure goes to onError without a null check on callback; a pending
     * response is only logged.
     */
    public void sendMeetRequest(Request request, final ResultCallback<String> callback) {

        Log.d(TAG, "request sent");
        this.sdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response res, String message) {
                if (res.isSuccess()) {
                    parseSession(res.getData());
                    if (callback != null) {
                        callback.onSuccess(meetKey);
                    }

                    subscribeAll();
                } else if (res.isFinished()) {
                    int errorCode = res.getErrorCode();
                    String desc = res.getErrorMessage();
                    Log.e(TAG, "joinMeet OnResponse = " + errorCode + " desc=" + desc);
                    callback.onError(errorCode, desc);
                } else {
                    Log.e(TAG, "joinMeet OnResponse, the request is pending, waiting for success");
                }

            }
        });
    }

}
