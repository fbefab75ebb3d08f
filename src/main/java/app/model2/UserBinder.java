/*
 * Wraps one entry of a user's board list and reads its attributes by key through the inherited
 * getters (getString, getBoolean, getInt, getLong), offering many of them under several alias
 * names. Some attributes are memoized in AtomicReference or boxed fields. One group is used only
 * while cacheEnabled is true and is dropped by clearCache. Ids, the board-type flags and kind
 * flags such as isAcd are kept from their first read whatever cacheEnabled says. Tags and
 * transactions are fetched by sending RETRIEVE_LIST requests for the inner board through sdkClient
 * and filling a list from the response callback. Cover and banner uploads, mark-as-read and a
 * Parcelable form carrying only the binder id and item id round out the type.
 */
package app.model2;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import app.client.SdkClient;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.callbacks.InitialsCallback;
import app.interactor.ResultCallback;
import app.util.array.ListenerSet;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Represent a chat of a user
 */
public class UserBinder extends BaseObject implements Parcelable {

    /**
     * Rebuilds a UserBinder from the two strings writeToParcel writes; no cached value or other
     * attribute state travels through the parcel.
     */
    public static final Parcelable.Creator<UserBinder> CREATOR = new Parcelable.Creator<UserBinder>() {
        @Override
        public UserBinder createFromParcel(Parcel in) {
            return new UserBinder(in);
        }

        @Override
        public UserBinder[] newArray(int size) {
            return new UserBinder[size];
        }
    };
    private static final String TAG = "UserBinder";
    /**
     * Filled from board_id on the first getBoardId call or set by setBoardId; clearCache leaves it
     * alone, so the first value read or set is kept until set again.
     */
    private AtomicReference<String> boardId = new AtomicReference<>();
    /**
     * Filled from inner_board_id on first use or by setInnerBoardId, and never reset by
     * clearCache; tag, transaction, meet-record, workflow and inner-board lookups all take their
     * target id from it.
     */
    private AtomicReference<String> innerBoardId = new AtomicReference<>();
    /**
     * The Category last built by getCategory, reused while the stored category id still matches
     * its id.
     */
    private Category category;
    /**
     * The MeetRecord last built by getMeetRecordResource, reused while the record id read from
     * sdkClient still matches.
     */
    private MeetRecord meetRecord;
    /**
     * Cached is_meet, set on the first isMeet call or by setMeet; clearCache does not reset it,
     * and setMeet(null) makes the next isMeet read the store again.
     */
    private AtomicReference<Boolean> meetFlag = new AtomicReference<>();
    /**
     * This and the following cached attributes through participants are returned from the cache
     * only while cacheEnabled is true; clearCache nulls every one of them so the next cached read
     * goes back to the store.
     */
    private AtomicReference<Long> lastFeedTimestamp = new AtomicReference<>();
    private AtomicReference<String> meetTopic = new AtomicReference<>();
    private AtomicReference<Boolean> meetStarted = new AtomicReference<>();
    private AtomicReference<Boolean> meetEnded = new AtomicReference<>();
    private AtomicReference<Long> meetStartTime = new AtomicReference<>();
    private AtomicReference<Long> meetEndTime = new AtomicReference<>();
    private AtomicReference<Long> scheduledStartTime = new AtomicReference<>();
    private AtomicReference<Long> scheduledEndTime = new AtomicReference<>();
    private AtomicReference<BoardUser> host = new AtomicReference<>();
    /**
     * Unlike its neighbours, filled on the first getMeetSessionKey call whether or not caching is
     * enabled, yet still reset by clearCache.
     */
    private AtomicReference<String> meetSessionKey = new AtomicReference<>();
    private AtomicReference<Integer> totalMembers = new AtomicReference<>();
    private AtomicReference<List<BoardUser>> participants = new AtomicReference<>();

    /**
     * Results of comparing board_type with a fixed number, each computed once and not reset by
     * clearCache, so a later change of board_type is not seen after the first read.
     */
    private AtomicReference<Boolean> boardType100 = new AtomicReference<>();
    private AtomicReference<Boolean> boardType200 = new AtomicReference<>();
    private AtomicReference<Boolean> boardType500 = new AtomicReference<>();
    private AtomicReference<Boolean> boardType700 = new AtomicReference<>();
    /**
     * Board handle returned by getInnerBoard, replaced whenever its binder id no longer equals the
     * current inner board id.
     */
    private Board innerBoard;
    /**
     * Boxed kind flags where null means not read yet; each is filled by its is-getter, and
     * isRelation and isConversation follow their own re-read rules.
     */
    private Boolean isLocal;
    private Boolean isTransaction;
    private Boolean isConversation;
    /**
     * Holds a generated name while a banner upload is pending; while it is non-empty uploadBanner
     * sends nothing, and an OK response sets it back to null.
     */
    private String bannerPath;
    /**
     * Same pending marker for cover uploads, used by uploadCover together with listeners.
     */
    private String coverPath;
    private Boolean isRelation;
    private Boolean isAcd;
    private Boolean isSr;
    private Boolean isSubscription;
    /**
     * social_type as read on the first getSocialType call, kept for the object's lifetime.
     */
    private Integer socialType;
    /**
     * Off by default; changed only through setCacheEnabled (also reached from setSortFlag and
     * setSorting), and each change clears the cache.
     */
    private boolean cacheEnabled = false;
    /**
     * Callbacks waiting on the pending cover upload; every uploadCover call adds one, and the set
     * is emptied after an OK response.
     */
    private final ListenerSet<Callback> listeners = new ListenerSet<>();
    /**
     * The one callback handed to the cover upload request; it relays each event to every callback
     * currently in listeners, so callers that arrive while an upload is pending receive the same
     * results.
     */
    private final Callback fanOutListener = new Callback() {

        @Override
        public void onSuccess(String k, String v) {
            // Iterates a copy so a listener that adds or removes listeners from inside its
            // callback does not change the loop in progress.
            for (Callback listener : new ArrayList<>(listeners)) {
                listener.onSuccess(k, v);
            }
        }

        @Override
        public void onProgress(String k, long v1, long v2) {
            for (Callback listener : new ArrayList<>(listeners)) {
                listener.onProgress(k, v1, v2);
            }
        }

        @Override
        public void onError(String k, int v1, String v2) {
            for (Callback listener : new ArrayList<>(listeners)) {
                listener.onError(k, v1, v2);
            }
        }
    };

    public UserBinder() {
        super();
    }

    public UserBinder(String id, String binderId) {
        super(id, binderId);
    }

    /**
     * Reads in the order writeToParcel writes: the binder id first, then the value passed to
     * setId.
     */
    protected UserBinder(Parcel in) {
        setBinderId(in.readString());
        setId(in.readString());
    }

    /**
     * Sends a RETRIEVE_LIST request for the tags property of the inner board and returns the list
     * that the response callback fills. The list is returned as soon as sendRequest returns, so it
     * holds items only if the callback has already run by then. A failed response, null data or a
     * missing tags list leaves it empty, never null; each item gets only its id and the inner
     * board id set here.
     */
    public List<KeyValueItem> getTags() {
        final List<KeyValueItem> keyValueItems = new ArrayList<>();

        final Request req = new Request("RETRIEVE_LIST");
        // A fresh random request id per call, so every call is sent as a distinct request.
        req.setRequestId(UUID.randomUUID().toString());
        // Captured as a final local so the callback stamps each item with the same id the request
        // was sent for.
        final String innerBoardId = getInnerBoardId();
        req.setBinderId(innerBoardId);
        req.addParam("property", "tags");

        sdkClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String session) {
                if (resp.isSuccess()) {
                    ResponseData data = resp.getData();
                    if (data != null) {
                        // Each element is cast to ResponseData; an element of another type would
                        // throw ClassCastException inside the callback.
                        final List items = data.getList("tags");
                        if (items != null) {
                            for (Object item : items) {
                                final ResponseData raw = (ResponseData) item;
                                final KeyValueItem keyValueItem = new KeyValueItem();
                                keyValueItem.setId(raw.getString("id"));
                                keyValueItem.setBinderId(innerBoardId);
                                keyValueItems.add(keyValueItem);
                            }
                        }
                    }
                }
            }
        });
        return keyValueItems;
    }

    /**
     * Copies the retrieveTransactions result into a new list typed by Transaction2, which compiles
     * because each FormWidget is a Transaction2.
     */
    public List<Transaction2> getTransactions() {
        return new ArrayList<>(retrieveTransactions());
    }

    /**
     * Follows the getTags pattern for the transactions property: the callback adds one FormWidget
     * per returned id to a local set, and the method returns a copy of that set taken right after
     * sendRequest returns. Entries added by a callback that runs later do not reach the returned
     * list.
     */
    public List<FormWidget> retrieveTransactions() {
        final String tag = UserBinder.class.getSimpleName();
        // A ListenerSet is used as the collecting container; callers only ever see an ArrayList
        // copy of it.
        final ListenerSet<FormWidget> transactions = new ListenerSet<>();

        final String innerBoardId = getInnerBoardId();

        final Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(innerBoardId);
        req.addParam("property", "transactions");

        Log.d(tag, "retrieveTransactions, req={}", req);
        sdkClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String session) {
                if (response.isSuccess()) {
                    transactions.addAll(parseTransactions(response.getData()));

                    Log.d(tag, "retrieveTransactions, transactions={}", transactions.toArray());
                } else {
                    // On failure only a warning is logged, and the caller still receives an empty
                    // list.
                    Log.w(tag, "retrieveTransactions failed, code={}, msg={}", response.getCode(), response.getMessage());
                }
            }

            // Null data or a missing transactions list yields an empty collection; otherwise each
            // id becomes FormWidget.create with this binder as owner.
            private Collection<FormWidget> parseTransactions(ResponseData data) {
                final Collection<FormWidget> formWidgets = new ArrayList<>();

                if (data != null) {
                    final List items = data.getList("transactions");
                    if (items != null) {
                        for (Object item : items) {
                            final ResponseData raw = (ResponseData) item;
                            final String id = raw.getString("id");
                            final FormWidget transaction = FormWidget.create(UserBinder.this, id);
                            formWidgets.add(transaction);
                        }
                    }
                }
                return formWidgets;
            }
        });

        return new ArrayList<>(transactions);
    }

    /**
     * The UserBinder's display name
     */
    public String getDisplayName() {
        // Starts from the stored name and lets a meet's topic win only when non-empty: name "Team"
        // with topic "Weekly sync" gives "Weekly sync", while an empty topic keeps "Team"; for a
        // non-meet the topic is never read.
        String name = getString("name");
        if (isMeet()) {
            String meetTopic = getMeetTopic();
            if (!TextUtils.isEmpty(meetTopic)) {
                name = meetTopic;
            }
        }
        return name;
    }

    public boolean isRegularBoard() {
        // True only when every listed kind flag is false; board types 500 and 700 are not checked,
        // so such boards can still count as regular. Several of these calls fill the boxed caches
        // as a side effect.
        return !isAcd() && !isConversation() && !isInbox() && !isMeet() && !isRelation() && !isSr()
                && !isSubscription() && !isTransaction() && !isBoardType100() && !isBoardType200();
    }

    /**
     * Meet attributes
     */
    public boolean isMeet() {
        // Read once and then kept until setMeet changes it; neither clearCache nor setCacheEnabled
        // touches meetFlag.
        if (meetFlag.get() == null) {
            meetFlag.set(super.getBoolean("is_meet"));
        }
        return meetFlag.get();
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public String getMeetTopic() {
        // The pattern shared by the cacheEnabled getters: with caching on, the first read is
        // stored and returned until clearCache; with caching off, every call reads the store and
        // any cached value is ignored. A null topic is never stored, so it is read again on each
        // call.
        if (cacheEnabled) {
            if (meetTopic.get() == null) {
                meetTopic.set(super.getString("meet_topic"));
            }
            return meetTopic.get();
        } else {
            return super.getString("meet_topic");
        }
    }

    public String getMeetAgenda() {
        return super.getString("meet_agenda");
    }

    public long getMeetStartTime() {
        if (cacheEnabled) {
            // getLong's result is boxed into the reference, so a 0 is cached like any other value
            // and only null causes a reread.
            if (meetStartTime.get() == null) {
                meetStartTime.set(super.getLong("meet_start_time"));
            }
            return meetStartTime.get();
        } else {
            return super.getLong("meet_start_time");
        }
    }

    public long getMeetEndTime() {
        if (cacheEnabled) {
            if (meetEndTime.get() == null) {
                meetEndTime.set(super.getLong("meet_end_time"));
            }
            return meetEndTime.get();
        } else {
            return super.getLong("meet_end_time");
        }
    }

    public boolean isRecurringMeet() {
        return getBoolean("is_recurring_meet");
    }

    public boolean isExceptionMeet() {
        // A non-recurring meet answers false without reading is_exception_meet at all.
        if (this.isRecurringMeet()) {
            return super.getBoolean("is_exception_meet");
        }
        return false;
    }

    public String getMeetUrl() {
        return super.getString("meet_url");
    }

    public String getVendorJoinMeetUrl() {
        return getString("vendor_join_meet_url");
    }

    public String getVendorStartMeetUrl() {
        return getString("vendor_start_meet_url");
    }

    public String getVendorMeetId() {
        return getString("vendor_meet_id");
    }

    public int getVendorServiceType() {
        return getInt("vendor_service_type");
    }

    public String getMeetSessionKey() {
        // Cached on the first call even while cacheEnabled is false, and reset by clearCache; a
        // null stored key is never kept, so it is read again until one exists.
        if (meetSessionKey.get() == null) {
            meetSessionKey.set(super.getString("meet_session_key"));
        }
        return meetSessionKey.get();
    }

    /** The meet's key (its session key), as the meet screens and links call it. */
    public String getMeetKey() {
        return getMeetSessionKey();
    }

    public boolean isExternalMeet() {
        return super.getBoolean("is_external_meet");
    }

    public String getMeetOriginalBoardId() {
        return super.getString("meet_original_board_id");
    }

    public String getMeetTimezone() {
        return super.getString("meet_timezone");
    }

    public String getMeetStatistics() {
        return getString("meet_statistics");
    }

    public String getClientsAndTeams() {
        return getString("clients_and_teams");
    }

    public boolean isWaitingRoomEnabled() {
        return getBoolean("enable_waiting_room");
    }

    public int getWaitingRoomAudience() {
        return getInt("waiting_room_audience");
    }

    public List<BoardUser> getParticipants() {
        if (cacheEnabled) {
            if (participants.get() == null) {
                // With caching on, the first list from the inner board's getUsers is kept until
                // clearCache; getInnerBoard may itself swap in a new Board if the inner board id
                // changed.
                participants.set(getInnerBoard().getUsers());
            }
            return participants.get();
        } else {
            return getInnerBoard().getUsers();
        }
    }

    public BoardUser getHost() {
        if (cacheEnabled) {
            if (host.get() == null) {
                // Same rule for the owner: with caching on, the first value from the inner board
                // is kept until clearCache.
                host.set(getInnerBoard().getOwner());
            }
            return host.get();
        } else {
            return getInnerBoard().getOwner();
        }
    }

    public boolean isMeetEnded() {
        if (cacheEnabled) {
            if (meetEnded.get() == null) {
                meetEnded.set(super.getBoolean("is_meet_ended"));
            }
            return meetEnded.get();
        } else {
            return super.getBoolean("is_meet_ended");
        }
    }

    public boolean isMeetStarted() {
        if (cacheEnabled) {
            if (meetStarted.get() == null) {
                meetStarted.set(super.getBoolean("is_meet_started"));
            }
            return meetStarted.get();
        } else {
            return super.getBoolean("is_meet_started");
        }
    }

    public boolean isHostJoined() {
        return getBoolean("is_host_joined");
    }

    public boolean hasParticipants() {
        return getBoolean("has_participants");
    }

    public boolean isJbhMeet() {
        return super.getBoolean("is_jbh_meet");
    }

    /**
     * Common attributes
     */
    public String getInnerBoardId() {
        // Once a non-null id is read it stays until setInnerBoardId replaces it; a null read is
        // not kept, so the store is consulted again on the next call.
        if (innerBoardId.get() == null) {
            innerBoardId.set(super.getString("inner_board_id"));
        }
        return innerBoardId.get();
    }

    public String getBoardId() {
        // Same read-once rule as getInnerBoardId for board_id; setBoardId(null) forces a fresh
        // read.
        if (boardId.get() == null) {
            boardId.set(super.getString("board_id"));
        }
        return boardId.get();
    }

    public int getSocialType() {
        // Read once into the boxed field; later changes to social_type are not seen by this
        // object.
        if (socialType == null) {
            socialType = getInt("social_type");
        }
        return socialType;
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public long getAccessedTime() {
        return super.getLong("accessed_time");
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    /** A title given to a binder made here (e.g. a flow search hit); null: the display name. */
    private String title;

    public String getTitle() {
        // While no title has been set, or after setTitle(null), the display name is recomputed on
        // every call.
        return title != null ? title : getDisplayName();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The user may only view this board (access type 100). */
    public boolean isReadOnly() {
        return getAccessType() == 100;
    }

    /** The other member of a 1:1 chat (the peer the chat is with); null when there is none. */
    public User getPeer() {
        // Delegates the lookup to ConversationManager.findPrimaryMemberOf with this binder.
        return app.workspace.ConversationManager.findPrimaryMemberOf(this);
    }

    public int getUnreadCount() {
        return getFeedUnreadCount();
    }

    /** A meet of this board has started and not ended. */
    public boolean hasOngoingMeet() {
        return isMeet() && isMeetStarted() && !isMeetEnded();
    }

    public int getTotalTodos() {
        // total_todos is read as a long and narrowed to int, so values above Integer.MAX_VALUE
        // wrap; getTotalOpenTodos narrows the same way.
        return (int) super.getLong("total_todos");
    }

    public int getTotalOpenTodos() {
        return (int) super.getLong("total_open_todos");
    }

    public int getPushNotificationLevel() {
        return super.getInt("push_notification_level");
    }

    public boolean hasPushNotificationLevel() {
        return super.getBoolean("has_push_notification_level");
    }

    public boolean hasBanner() {
        return super.getBoolean("has_banner");
    }

    public boolean hasCover() {
        return super.getBoolean("has_cover");
    }

    public boolean hasCallFlag() {
        // Each call goes through getTags, sending a new tag request, and scans whatever items the
        // returned list holds; any item keyed API_MXCallFlag counts, whatever its value, unlike
        // isCallFlagOn.
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem item : tags) {
                if (item != null && "API_MXCallFlag".equals(item.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isMuteParticipantsUponEntry() {
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem item : tags) {
                // Needs both the key and the exact value "1"; null items are skipped and scanning
                // continues past non-matching ones.
                if (item != null && "API_mute_participants_upon_entry".equals(item.getKey()) && item.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAcdLeaveMessage() {
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem item : tags) {
                if (item != null && "API_Is_ACD_Leave_Message".equals(item.getKey())) {
                    // Like hasCallFlag, only the key is checked here; the item's value plays no
                    // part.
                    return true;
                }
            }
        }
        return false;
    }

    /** The binder's key in the store (its object id). */
    public String getKey() {
        return getObjectId();
    }

    /** The meet is a call (the call flag is on): it is joined as an audio call. */
    public boolean isAudioCall() {
        return isCallFlagOn();
    }

    /** How the call is placed: 1 = through the phone's dialer to getPhoneNumber(). */
    public int getCallType() {
        return super.getInt("call_type");
    }

    /** The phone number of a dialer call (call type 1). */
    public String getPhoneNumber() {
        return super.getString("phone_number");
    }

    public boolean isCallFlagOn() {
        // The value is compared with Boolean.TRUE.toString(), the string "true", not with "1" as
        // the video and mute tags are; a flag item with another value is skipped and scanning
        // continues.
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem item : tags) {
                if (item != null && "API_MXCallFlag".equals(item.getKey())) {
                    if (Boolean.TRUE.toString().equals(item.getValue())) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    // Check host video tag
    public boolean isHostVideoOn() {
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem item : tags) {
                // Host, participant and all-video checks share one rule: the named key with value
                // "1"; an absent key means false.
                if (item != null && "API_host_video_on".equals(item.getKey()) && item.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    //Check participants video tag.
    public boolean isParticipantVideoOn() {
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem item : tags) {
                if (item != null && "API_participant_video_on".equals(item.getKey()) && item.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    //Check all participants video tag.
    public boolean hasAllVideoOn() {
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem item : tags) {
                if (item != null && "API_all_video_on".equals(item.getKey()) && item.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSocialSuspended() {
        // Stops at the first item with the suspended key and answers from that item's value alone,
        // so a later duplicate is never looked at.
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem item : tags) {
                if (item != null && "API_BELRAZO_SOCIAL_SUSPENDED".equals(item.getKey())) {
                    return item.getValue().equals("1");
                }
            }
        }
        return false;
    }

    public int getTotalMembers() {
        if (cacheEnabled) {
            // total_members is narrowed from long to int before it is boxed into the cache.
            if (totalMembers.get() == null) {
                totalMembers.set((int) super.getLong("total_members"));
            }
            return totalMembers.get();
        } else {
            return (int) super.getLong("total_members");
        }
    }

    public boolean isPasswordProtected() {
        return super.getBoolean("is_password_protected");
    }

    public String getLocation() {
        return getString("location");
    }

    /** The user whose userboard this is: the session (access token) it was listed under. */
    public String getSessionKey() {
        return getObjectId();
    }

    public String getOwnerId() {
        // Returns the object id, the same value that getKey and getSessionKey return.
        return getObjectId();
    }

    /** The signed-in user owns the board. */
    public boolean isBinderOwner() {
        return isOwner();
    }

    /** A private meet (only its invitees join): MeetUtil.canDeleteMeet's "private meeting". */
    public boolean isDeleteAllowed() {
        return isPrivate();
    }

    /** A meet with a password: MeetUtil.canEditMeet's "password meeting". */
    public boolean isEditAllowed() {
        return isPasswordProtected();
    }

    public boolean isWaitingListEnabled() {
        return isWaitingRoomEnabled();
    }

    public String getMeetPassword() {
        return super.getString("meet_password");
    }

    public boolean isGlassRoomV2() {
        return super.getBoolean("is_glass_room_v2");
    }

    public boolean isProject() {
        return super.getBoolean("is_project");
    }

    public int getFeedCount() {
        return super.getInt("feeds_count");
    }

    public int getFileCount() {
        return super.getInt("files_count");
    }

    public boolean isWelcomeDismissed() {
        return super.getBoolean("is_welcome_dismissed");
    }

    /** A meet scheduled for later (not started yet). */
    public boolean isScheduledMeet() {
        return isMeet() && !isMeetStarted() && !isMeetEnded();
    }

    public Board getBoard() {
        return getInnerBoard();
    }

    public Board getInnerBoard() {
        // Keeps one Board per inner board id: it is reused while its binder id equals the current
        // inner board id and replaced otherwise, so id b1 then b2 yields a new Board for b2. With
        // no inner board id a new empty Board is made on every call, so callers never get null.
        final String id = getInnerBoardId();
        if (!TextUtils.isEmpty(id)) {
            if (innerBoard == null || !id.equals(innerBoard.getBinderId())) {
                innerBoard = new Board();
                innerBoard.setBinderId(id);
            }
        } else {
            innerBoard = new Board();
        }
        return innerBoard;
    }

    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    public boolean isPrivate() {
        return super.getBoolean("is_private");
    }

    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isRelation() {
        // Reads again while the cached value is null or false, so a false result is never kept and
        // only true sticks once seen.
        if (isRelation == null || !isRelation) {
            isRelation = getBoolean("is_relation");
        }
        return isRelation;
    }

    public boolean isSubscription() {
        // Read once and kept; neither clearCache nor setCacheEnabled resets this or the other
        // boxed kind flags.
        if (isSubscription == null) {
            isSubscription = getBoolean("is_subscription");
        }
        return isSubscription;
    }

    public boolean isAcd() {
        if (isAcd == null) {
            isAcd = getBoolean("is_acd");
        }
        return isAcd;
    }

    public boolean isSr() {
        if (isSr == null) {
            isSr = getBoolean("is_sr");
        }
        return isSr;
    }

    public boolean isLocal() {
        if (isLocal == null) {
            isLocal = getBoolean("is_local");
        }
        return isLocal;
    }

    public boolean isBoardType100() {
        if (boardType100.get() == null) {
            // Each board-type flag compares board_type once with its own number and keeps the
            // boolean result.
            boardType100.set(super.getInt("board_type") == 100);
        }
        return boardType100.get();
    }

    public boolean isBoardType200() {
        if (boardType200.get() == null) {
            boardType200.set(super.getInt("board_type") == 200);
        }
        return boardType200.get();
    }

    public boolean isBoardType500() {
        if (boardType500.get() == null) {
            boardType500.set(super.getInt("board_type") == 500);
        }
        return boardType500.get();
    }

    public boolean isBoardType700() {
        if (boardType700.get() == null) {
            boardType700.set(super.getInt("board_type") == 700);
        }
        return boardType700.get();
    }

    public boolean isVendorServiceTypeTwo() {
        return getVendorServiceType() == 2;
    }

    public boolean isTransaction() {
        if (isTransaction == null) {
            isTransaction = getBoolean("is_transaction");
        }
        return isTransaction;
    }

    public boolean isInbox() {
        return super.getBoolean("is_inbox");
    }

    public boolean isConversation() {
        // The reverse of isRelation's rule: reads again while null or true, so only false sticks
        // once read. The key read is isconversation, spelled without an underscore.
        if (isConversation == null || isConversation) {
            isConversation = getBoolean("isconversation");
        }
        return this.isConversation;
    }

    public boolean isExternal() {
        return getBoolean("is_external");
    }

    public boolean isOrgPublicBoard() {
        return super.getBoolean("is_org_public_board");
    }

    /**
     * Feed attributes
     */
    public long getAcdSrStatus() {
        return getLong("acd_sr_status");
    }

    public long getFeedSequence() {
        return super.getLong("feed_sequence");
    }

    public int getFeedUnreadCount() {
        // An inactive board reports 0 unread whatever count is stored; otherwise the long is
        // narrowed to int.
        return isInactive() ? 0 : (int) super.getLong("feed_unread_count");
    }

    public long getFirstUnreadFeedTimestamp() {
        return super.getLong("first_unread_feed_timestamp");
    }

    public long getLastFeedTimestamp() {
        if (cacheEnabled) {
            if (lastFeedTimestamp.get() == null) {
                lastFeedTimestamp.set(super.getLong("last_feed_timestamp"));
            }
            return lastFeedTimestamp.get();
        } else {
            return super.getLong("last_feed_timestamp");
        }
    }

    public long getReopenTime() {
        // Returns the int value of the first API_REOPEN tag, widened to long; 0 when no such tag
        // is found or the tag list is empty.
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem item : tags) {
                if (item != null && "API_REOPEN".equals(item.getKey())) {
                    return item.getIntValue();
                }
            }
        }
        return 0;
    }

    public long getLastModifiedTime() {
        return getLong("last_modified_time");
    }

    public long getDismissedTime() {
        return getLong("dismissed_time");

    }

    public long getInactiveTime() {
        return getLong("inactive_time");
    }

    public long getEnabledTime() {
        return super.getLong("enabled_time");
    }

    public boolean isInactive() {
        return getBoolean("is_inactive");
    }

    public boolean isArchive() {
        return getBoolean("is_archive");
    }

    public int getRsvpStatus() {
        return getInt("rsvp_status");
    }

    public int getRsvpStatusIgnoreDismiss(boolean isExceptionForAllCard) {
        // With the flag set it reads rsvp_status_ignore_dismiss; otherwise it answers the same as
        // getRsvpStatus.
        if (isExceptionForAllCard) {
            return getInt("rsvp_status_ignore_dismiss");
        }
        return getRsvpStatus();
    }

    public String getExdate() {
        return super.getString("exdate");
    }

    public String getRrule() {
        return super.getString("rrule");
    }

    public long getReminderInterval() {
        // The user's own interval wins over the meet's, and -1 means neither is set; with the user
        // flag off, the meet flag on and meet_reminder_interval 900, the result is 900.
        if (hasUserReminderInterval()) {
            return getUserReminderInterval();
        } else if (hasMeetReminderInterval()) {
            return getMeetReminderInterval();
        } else {
            return -1;
        }
    }

    public MeetRecord getMeetRecordResource() {
        // Reads the record id through sdkClient.getProperty on the inner board with an empty
        // second argument, and keeps one MeetRecord per id; an empty id drops the held record and
        // returns null.
        final String innerBoardId = getInnerBoardId();
        final String recordId = sdkClient.getProperty(innerBoardId, "", "meet_record_resource");
        if (!TextUtils.isEmpty(recordId)) {
            if (meetRecord == null || !Objects.equals(meetRecord.getId(), recordId)) {
                meetRecord = new MeetRecord();
                meetRecord.setId(recordId);
                meetRecord.setBinderId(innerBoardId);
            }
        } else {
            meetRecord = null;
        }
        return meetRecord;
    }

    public boolean hasUserReminderInterval() {
        return getBoolean("has_user_reminder_interval");
    }

    public long getUserReminderInterval() {
        // Returns -1 instead of the stored value when the user flag is off;
        // getMeetReminderInterval does the same with the meet flag.
        return hasUserReminderInterval() ? getLong("user_reminder_interval") : -1;
    }

    public boolean hasMeetReminderInterval() {
        return getBoolean("has_meet_reminder_interval");
    }

    public long getMeetReminderInterval() {
        return hasMeetReminderInterval() ? getLong("meet_reminder_interval") : -1;
    }

    public Category getCategory() {
        // Same reuse rule as getMeetRecordResource, but the id comes from this object's own
        // category attribute and the Category is tied to binderId rather than the inner board id.
        final String categoryId = super.getString("category");
        if (!TextUtils.isEmpty(categoryId)) {
            if (category == null || !Objects.equals(category.getId(), categoryId)) {
                category = new Category();
                category.setId(categoryId);
                category.setBinderId(binderId);
            }
        } else {
            category = null;
        }
        return category;
    }

    public long getRoutingChannel() {
        // routing_channel is read as an int and widened to the long return type.
        return getInt("routing_channel");
    }

    public int getInnerBoardItemType() {
        Board board = getInnerBoard();
        if (board != null) {
            return board.getAssignToMeTodoCount();
        } else {
            return 0;
        }
    }

    public String getItemId() {
        return super.getString("item_id");
    }

    public String getItemType() {
        return super.getString("item_type");
    }

    public long getUserBoardWaitingSignatures() {
        return super.getLong("user_board_waiting_signatures");
    }

    public long getBoardTotalSignatures() {
        return super.getLong("board_total_signatures");
    }

    public String getPassword() {
        return getString("password");
    }

    /**
     * Clear cached attributes
     */
    public void clearCache() {
        // Resets the cacheEnabled group plus meetSessionKey; ids, meetFlag, the board-type flags
        // and the boxed kind flags keep their values.
        lastFeedTimestamp.set(null);
        meetTopic.set(null);
        meetStarted.set(null);
        meetEnded.set(null);
        meetStartTime.set(null);
        meetEndTime.set(null);
        scheduledStartTime.set(null);
        scheduledEndTime.set(null);
        host.set(null);
        meetSessionKey.set(null);
        totalMembers.set(null);
        participants.set(null);
    }

    public void setBoardId(String boardId) {
        // Setting null makes the next getBoardId read board_id again.
        this.boardId.set(boardId);
    }

    public void setInnerBoardId(String innerBoardId) {
        this.innerBoardId.set(innerBoardId);
    }

    public void setMeet(Boolean isMeet) {
        // Overrides the cached is_meet; passing null makes the next isMeet read the store.
        this.meetFlag.set(isMeet);
    }

    /** Reads stay cached while a list of boards is sorted. */
    @Override
    public void setSortFlag(boolean sorting) {
        setCacheEnabled(sorting);
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        // Every call clears the cache, so turning caching on starts from fresh reads and values
        // from an earlier cached period are never reused.
        this.cacheEnabled = cacheEnabled;
        this.clearCache();
    }

    public String getCoverPath() {
        return super.getString("cover_path");
    }

    public long getScheduledStartTime() {
        if (cacheEnabled) {
            if (scheduledStartTime.get() == null) {
                scheduledStartTime.set(super.getLong("scheduled_start_time"));
            }
            return scheduledStartTime.get();
        } else {
            return super.getLong("scheduled_start_time");
        }
    }

    public long getScheduledEndTime() {
        if (cacheEnabled) {
            if (scheduledEndTime.get() == null) {
                scheduledEndTime.set(super.getLong("scheduled_end_time"));
            }
            return scheduledEndTime.get();
        } else {
            return super.getLong("scheduled_end_time");
        }
    }

    public UserBinder createRecurrentCopy() {
        // Builds a bare UserBinder that shares this binder id and takes
        // original_recurrent_meet_userboard as its id; none of this object's cached values are
        // carried over.
        final UserBinder binder = new UserBinder();
        binder.setBinderId(getBinderId());
        binder.setId(super.getString("original_recurrent_meet_userboard"));

        return binder;
    }

    public Workflow getWorkflow() {
        // Null when no workflow id is stored; otherwise a new Workflow keyed by the inner board id
        // and the workflow id on each call.
        final String workflowId = super.getString("workflow");
        if (!TextUtils.isEmpty(workflowId)) {
            return new Workflow(getInnerBoardId(), workflowId);
        } else {
            return null;
        }
    }

    public String getWorkflowTemplateName() {
        return getString("workflow_template_name");
    }

    public long getRevision() {
        return super.getLong("revision");
    }

    public String getOriginalSessionKey() {
        return super.getString("original_session_key");
    }

    public void setLastFeedTimestamp(Long lastFeedTimestamp) {
        // Writes the cached value directly; it is returned only while cacheEnabled is true, and
        // clearCache or setCacheEnabled drops it.
        this.lastFeedTimestamp.set(lastFeedTimestamp);
    }

    public void uploadCover(Callback onPropSetResults) {
        // The callback is registered before the pending check, so a call made while an upload is
        // pending sends nothing but still receives that upload's results through fanOutListener.
        listeners.add(onPropSetResults);
        if (TextUtils.isEmpty(coverPath)) {
            // A random UUID string marks the upload as pending and is also the value written to
            // cover_path.
            coverPath = UUID.randomUUID().toString();
            super.updateProperty("cover_path", coverPath, new InitialsCallback("cover_path", fanOutListener) {
                @Override
                public void onResponse(Response resp, String session) {
                    // The base callback relays the result to fanOutListener first; only after an
                    // OK response are the pending marker and the listener set reset, ready for a
                    // new upload.
                    super.onResponse(resp, session);
                    if (resp.isOk()) {
                        coverPath = null;
                        listeners.clear();
                    }
                }
            });
        }
    }

    /**
     * upload banner
     */
    public void uploadBanner(Callback onPropSetResults) {
        // Unlike uploadCover, the callback goes straight into this request and is not kept in a
        // set, so a call made while a banner upload is pending sends nothing and its callback is
        // never invoked.
        if (TextUtils.isEmpty(bannerPath)) {
            bannerPath = UUID.randomUUID().toString();
            super.updateProperty("banner_path", bannerPath, new InitialsCallback("banner_path", onPropSetResults) {
                @Override
                public void onResponse(Response resp, String session) {
                    super.onResponse(resp, session);
                    if (resp.isOk()) {
                        bannerPath = null;
                    }
                }
            });
        }
    }

    /**
     * mark chat as read
     */
    public void markAsRead3(final ResultCallback<Void> callback) {
        // Passes false, so the first-unread feed timestamp is not kept.
        markAsRead(false, callback);
    }

    /**
     * mark chat as read
     */
    public void markAsRead(boolean keepUnreadFeedTimestamp, final ResultCallback<Void> callback) {

        // Org public boards are handled entirely by the OrgPublicBoard built from this binder, and
        // no badge request is sent from here for them.
        if (isOrgPublicBoard()) {
            OrgPublicBoard orgPublicBoard = OrgPublicBoard.fromBoard(this);
            orgPublicBoard.markAsRead(keepUnreadFeedTimestamp, callback);
            return;
        }

        Request req = new Request("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binderId);
        // The request names this entry's itemId as userboard_id within the binder given by
        // binderId.
        req.addParam("userboard_id", itemId);
        req.addParam("keep_unread_feed_timestamp", keepUnreadFeedTimestamp);
        Log.d(TAG, "markAsRead(), req={}", req);
        sdkClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String session) {
                // Success is judged by getStatus being SUCCESS; the callback may be null, in which
                // case the outcome is simply dropped.
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getCode(), response.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public String toString() {
        // The value labelled mBinderId comes from getBoardId, not from the binderId field, and the
        // call may fill the board_id cache.
        return "UserBinder{" +
                "mItemId='" + itemId + '\'' +
                ", mBinderId='" + getBoardId() + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the binder id and item id are written, in the order the Parcel constructor reads
        // them; changing the order on one side only would swap the two ids.
        dest.writeString(binderId);
        dest.writeString(itemId);
    }

    /** The meet's session key, the id a meet is joined and matched by. */
    public String getMeetId() {
        return getMeetSessionKey();
    }

    public boolean isArchived() {
        return isArchive();
    }

    public String getTopic() {
        return getMeetTopic();
    }

    public String getAgenda() {
        return getMeetAgenda();
    }

    public int getMemberCount() {
        return getTotalMembers();
    }

    public int getUnreadFeedCount() {
        return getFeedUnreadCount();
    }

    /** The board's stored name (the display name may be a meet topic instead). */
    public String getName() {
        return getString("name");
    }

    /** The id the board's data is known by: its board id. */
    public String getDataID() {
        return getBoardId();
    }

    public String getBinderName() {
        return getDisplayName();
    }

    public boolean isLocalBinder() {
        return isLocal();
    }

    public boolean isRelationChat() {
        return isRelation();
    }

    /** The meet has started and not ended yet. */
    /** A meet entry one may still join: started and not ended. */
    public boolean isOpenEntry() {
        return isMeetInProgress();
    }

    /** A meet entry that is over. */
    public boolean isClosedEntry() {
        return isMeetEnded();
    }

    public boolean isMeetInProgress() {
        // Unlike hasOngoingMeet it does not check isMeet, so it answers from the started and ended
        // flags alone.
        return isMeetStarted() && !isMeetEnded();
    }

    /** When the meet (the latest occurrence) started. */
    public long getLastStartTime() {
        return getMeetStartTime();
    }

    /** The id of this entry in the user's board list. */
    public String getUserBoardId() {
        return getId();
    }

    public void setSorting(boolean sorting) {
        // Goes through setSortFlag to setCacheEnabled, so it also clears the cache.
        setSortFlag(sorting);
    }

    /** Pinned to the top of the user's list (the favorite flag). */
    public boolean isPinned() {
        return isFavorite();
    }

    /** A live-chat (ACD) conversation. */
    public boolean isLiveChat() {
        return isAcd();
    }

    public long getAccessTimestamp() {
        return getAccessedTime();
    }

    public User getPeerUser() {
        return getPeer();
    }

    /**
     * Clears the unread badge; with {@code keepFirstUnread} the first-unread marker stays where it
     * is (so the chat still opens at it).
     */
    public void setFirstUnread(boolean keepFirstUnread, ResultCallback<Void> callback) {
        markAsRead(keepFirstUnread, callback);
    }

    /** The board's files tab is turned off for its members. */
    public boolean isFilesTabHidden() {
        return super.getBoolean("is_files_tab_hidden");
    }

    /** The user dismissed (ignored) this board. */
    public boolean isIgnored() {
        return super.getBoolean("is_ignored");
    }

    /** The channel's media type (its social type). */
    public int getType() {
        return getSocialType();
    }

    /** The board is disabled (as a user is): its admin tools are not offered. */
    public boolean isDisabled() {
        return super.getBoolean("is_disabled");
    }

    /** The id of the recurring series this meet was made from (empty for a one-off meet). */
    public String getSeriesId() {
        return getString("series_id");
    }

    /** The meet's invitation may be shared with others. */
    public boolean isShareable() {
        return getBoolean("is_shareable");
    }

    /** The dial-in text of the meet. */
    public String getCallInInfo() {
        return getString("call_in_info");
    }

    /** The current user may open or close the conversation: its owner or an editor. */
    public boolean canToggleState() {
        return isOwner() || getBoolean("is_editor");
    }

    /** Only internal users may take part: clients are not offered. */
    public boolean isInternalOnly() {
        return getBoolean("is_internal_only");
    }

    // The meet as the meet editor (app.members.MeetFlowEditPresenterImplNew) reads it.

    public long getStartTime() {
        return getScheduledStartTime();
    }

    public long getEndTime() {
        return getScheduledEndTime();
    }

    public String getTimeZone() {
        return getMeetTimezone();
    }

    /** The dates taken out of a recurring series (exdate), the editor's "description" tag. */
    public String getMeetDescription() {
        return getExdate();
    }

    public long getRepeatInterval() {
        // Returns the meet reminder interval, or -1 when the meet flag is off, rather than
        // anything taken from the recurrence rule.
        return getMeetReminderInterval();
    }

    public boolean isMuteOnEntry() {
        return isMuteParticipantsUponEntry();
    }

    public boolean isRecordingEnabled() {
        return getBoolean("auto_recording");
    }

    /** Attendees may join before the host (a JBH meet). */
    public boolean isAllowJoinBeforeHost() {
        return isJbhMeet();
    }

    /** Who the waiting room holds back (the value the editor sends as its participant limit). */
    public int getMaxParticipants() {
        return getWaitingRoomAudience();
    }

    /** The tag the meets of one series share: the series' original session key. */
    public String getMeetTag() {
        return getOriginalSessionKey();
    }

    public String getHostId() {
        // Null when getHost yields null; with caching on, the cached host is the one used.
        BoardUser host = getHost();
        return host != null ? host.getUserId() : null;
    }

    /** The series this occurrence belongs to. */
    public UserBinder getOriginalRecurringMeet() {
        return createRecurrentCopy();
    }

    /** Whether the members' accept state is reset when the meet changes. */
    public boolean isResetAcceptState() {
        return getBoolean("reset_accept_state");
    }

    /** How the user came to the chat; 10: by a provider that joins them automatically. */
    public int getProviderType() {
        return super.getInt("provider_type");
    }

    /** Its transactions are at hand already (else the board is fetched before they are read). */
    public boolean isLoaded() {
        // Each call sends a new transactions request through getTransactions and answers from
        // whatever the returned list already holds.
        return !getTransactions().isEmpty();
    }
}
