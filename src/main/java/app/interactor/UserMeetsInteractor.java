/*
 * Implements VendorMeetRepository by turning each call into a Request sent through the SdkClient
 * taken from AppContext, then turning each Response into ResultCallback calls. The meets and
 * scheduled_boards subscriptions register an ExtendedErrorCallback under a random id and then send
 * a subscribed RETRIEVE_LIST. The first reply fills meetsById or scheduledBoardsById and completes
 * the caller. Later pushes carry ADD, UPDATE and DELETE entries that change those maps and are
 * reported to meetListener or scheduledBoardListener. One-shot queries and writes go through
 * sendRequest. Cached entries are bare UserBinder objects holding only an id and the user object
 * id as access token.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import core.AppContext;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.workspace.MepCoreManager;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.Response.ResponseStatus;
import app.protocol.ResponseData;

import app.util.StringUtils;

import invite.InviteRequest;

/**
 * Holds per-instance caches, subscription ids and one slot per listener kind, so each instance
 * keeps its own subscription state. Work is asynchronous: each public method builds a request and
 * returns, and the result arrives later through the given callback.
 */
public class UserMeetsInteractor implements VendorMeetRepository{

    private static final String TAG = "UserMeetsInteractor";

    /**
     * Keyed by board id. Filled by fetchMeetingsByUser (from "userboard_id"), by the first reply
     * of the meets subscription, by onRetrieveMeetList and by ADD pushes. DELETE pushes remove
     * entries, and UPDATE pushes never insert. release empties it.
     */
    private Map<String, UserBinder> meetsById = new HashMap<>();
    /**
     * Each subscribe call appends its id here. clearCache unsubscribes every id and then empties
     * the list, so a second clearCache does nothing.
     */
    private List<String> subscriptionIds = new ArrayList<>();
    /**
     * Starts true and is overwritten by the "MEET_STATE_UPTODATE" flag of every successful
     * USER_LOAD_DURATION_MEETINGS reply. isVendorMeetEnabled returns it, so before any such reply
     * it reports true.
     */
    private boolean meetStateUpToDate = true;

    /**
     * Filled by the scheduled_boards subscription, its ADD pushes and the scheduled boards part of
     * onRetrieveMeetList. DELETE pushes remove entries. release leaves this map as it is.
     */
    private Map<String, UserBinder> scheduledBoardsById = new HashMap<>();

    /**
     * Receives scheduled_boards pushes. The add method replaces any earlier listener, and release
     * sets it to null.
     */
    private MeetingsListener scheduledBoardListener;
    /**
     * Told of each successful updateRsvpStatus, and only when that call had a non-null callback.
     * release sets it to null.
     */
    private MeetingListener rsvpListener;
    /**
     * Receives meets pushes from handleMeetsUpdate. release does not reset it.
     */
    private MeetingStateListener meetListener;

    private SdkClient meetApi;

    public UserMeetsInteractor() {
        // Every request in this class goes through this client, and many requests also use its
        // user object id as their object id.
        meetApi = AppContext.getClient();

    }


    @Override
    public void fetchAllMeetings(final ResultCallback<Collection<UserBinder>> callback) {
        // Passing 0 and 0 means no time range is sent. The callback receives the whole
        // scheduledBoardsById view once the first reply arrives.
        subscribeScheduledBoards(0, 0, callback);
    }

    @Override
    public void fetchMeetingList(final ResultCallback<Collection<UserBinder>> callback) {
        // Same as fetchAllMeetings, but for the meets list and meetsById.
        subscribeMeets(0, 0, callback);
    }

    @Override
    public void fetchMeetings(long from, long to, boolean includeScheduledBoards,
                                    final ResultCallback<Collection<UserBinder>> callback) {
        // One-shot load with no original meet id. includeScheduledBoards decides whether the
        // reply's scheduled boards are asked for.
        retrieveMeetList(from, to, null, includeScheduledBoards, callback);
    }

    @Override
    public void fetchMeetingsByRange(long from, long to, final String originalMeetId,
                                     final ResultCallback<Collection<UserBinder>> callback) {
        retrieveMeetList(from, to, originalMeetId, false, callback);
    }

    @Override
    public void fetchMeetingsByUser(String sessionKey, final ResultCallback<Collection<UserBinder>> callback) {
        // Looks up meets by an original session key. The request is addressed to the current user
        // rather than to a board.
        Request request = new Request("QUERY_MEET_BY_ORIGINAL_SESSION_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meetApi.getUserObjectId());
        request.addDataItem("original_session_key", sessionKey);

        Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), request={}", request);
        meetApi.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String errorMsg) {
                Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), response={}", response);
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    List<UserBinder> boards = new ArrayList<>();
                    List<ResponseData> meetList = response.getData().getDataList("meets");
                    if (meetList != null) {
                        for (ResponseData meetData : meetList) {
                            // Ids come from "userboard_id" here, while every other parser in this
                            // class reads "id".
                            String boardId = meetData.getString("userboard_id");

                            UserBinder board = new UserBinder();
                            board.setId(boardId);
                            board.setAccessToken(meetApi.getUserObjectId());
                            boards.add(board);

                            // The board is cached in meetsById too, but the callback receives only
                            // the boards from this reply. With a missing "meets" list it receives
                            // an empty list.
                            meetsById.put(boardId, board);
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(boards);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void clearCache() {
        // Only cancels subscriptions. The cached maps and listeners are kept, and release handles
        // those.
        Log.d(TAG, "unsubscribe: ");
        if (subscriptionIds != null) {
            // Cancel all subscriptions.
            for (String subscriptionId : subscriptionIds) {
                meetApi.unsubscribe(subscriptionId);
            }
            subscriptionIds.clear();
        }
    }

    @Override
    public void release() {
        // Unsubscribes first, then empties meetsById and drops two listeners. scheduledBoardsById
        // and meetListener stay as they are.
        clearCache();
        meetsById.clear();
	scheduledBoardListener = null;
	rsvpListener = null;
    }

    @Override
    public boolean isVendorMeetEnabled() {
        return meetStateUpToDate;
    }

    @Override
    public void getMeeting(final UserBinder meet, final ResultCallback<UserBinder> callback) {
        // Despite the method's name, this sends DELETE_USERBOARD for meet's id, with the owner id
        // as object id. On success the callback gets back the same meet object it was given. No
        // cache is changed.
        Request request = new Request("DELETE_USERBOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meet.getOwnerId());
        request.addDataItem("userboard_id", meet.getId());

        Log.d(TAG, "deleteMeet(), request={}", request);
        meetApi.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String errorMsg) {
                // When callback is null, neither branch runs and the response is dropped.
                if ((response.getStatus() == ResponseStatus.SUCCESS) && (callback != null)) {
                    callback.onCompleted(meet);
                } else if ((response.getStatus() != ResponseStatus.SUCCESS) && (callback != null)) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createMeeting(String topic, long startTime, long endTime, String timeZoneId,
                              String originalMeetId, String agenda, boolean isFlexibleMeet,
                              String recurrenceRule, long reminderInterval,
                              boolean isPrivate, boolean isPasswordProtected,
                              boolean enableWaitingRoom, int waitingRoomAudience,
                              Map<String, String> tags, String originalSessionKey,
                              boolean silent, String meetPassword, String location,
                              VendorMeetServiceData data,
                              ResultCallback<UserBinder> callback) {

        // Argument checks in sendScheduleMeetRequest run synchronously, so an empty topic or a
        // zero time throws to the caller instead of reaching the callback.
        sendScheduleMeetRequest(topic, startTime, endTime, timeZoneId, originalMeetId, agenda,
                isFlexibleMeet, recurrenceRule,
                reminderInterval, isPrivate, isPasswordProtected,
                enableWaitingRoom, waitingRoomAudience, tags, originalSessionKey,
                silent, meetPassword, location, data,
                new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String errorMsg) {
                onScheduleMeetResponse(response, callback);
            }
        });
    }

    /**
     * Passes false, not null, for resetMemberStatus, silent, hostVideoEnabled,
     * participantVideoEnabled and muteOnEntry. Those flags are therefore always sent as false. A
     * null originalMeetId is sent as "", and a null location leaves location untouched.
     */
    @Override
    public void patchMeeting(final UserBinder meet, String topic,
                             long startTime, long endTime,
                             String timeZoneId, String agenda,
                             Boolean isFlexibleMeet,
                             String recurrenceRule, String repeatEndDate,
                             Long reminderInterval,
                             Boolean isPrivate, Boolean isPasswordProtected, Boolean enableWaitingRoom,
                             Integer waitingRoomAudience,
                             ResultCallback<UserBinder> callback) {

        updateMeeting(meet, null, topic,
                startTime, endTime,
                timeZoneId, agenda,
                isFlexibleMeet,
                recurrenceRule, repeatEndDate,
                false, false,
                false, false,
                reminderInterval,
                false,
                isPrivate,
                isPasswordProtected,
                enableWaitingRoom,
                waitingRoomAudience,
                null,
                callback);
    }

    /**
     * Forwards every argument unchanged. Null boxed values and empty strings decide which items
     * sendUpdateMeetRequest leaves out.
     */
    @Override
    public void updateMeeting(final UserBinder meet, String originalMeetId, String topic,
                              long startTime, long endTime,
                              String timeZoneId, String agenda,
                              Boolean isFlexibleMeet,
                              String recurrenceRule, String repeatEndDate,
                              boolean resetMemberStatus, boolean silent,
                              Boolean hostVideoEnabled,
                              Boolean participantVideoEnabled,
                              Long reminderInterval,
                              Boolean muteOnEntry,
                              Boolean isPrivate,
                              Boolean isPasswordProtected,
                              Boolean enableWaitingRoom,
                              Integer waitingRoomAudience,
                              String location,
                              final ResultCallback<UserBinder> callback) {
        sendUpdateMeetRequest(meet, originalMeetId, topic,
                startTime, endTime,
                timeZoneId, agenda,
                isFlexibleMeet,
                recurrenceRule, repeatEndDate,
                resetMemberStatus, silent,
                hostVideoEnabled,
                participantVideoEnabled,
                reminderInterval,
                muteOnEntry,
                isPrivate,
                isPasswordProtected,
                enableWaitingRoom,
                waitingRoomAudience,
                location,
                new SdkClient.ErrorCallback() {
                    @Override
                    public void onResponse(Response response, String error) {
                        // On success the callback gets back the same meet instance it was given.
                        // Server-side changes are not applied to it locally.
                        Log.d(TAG, "updateMeet(), response={}", response);
                        if ((response.getStatus() == ResponseStatus.SUCCESS) && (callback != null)) {
                            callback.onCompleted(meet);
                        } else if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }
                });
    }

    @Override
    public void deleteMeeting(UserBinder meet, ResultCallback<Void> callback) {
        // Sends RSVP status 10 with meet's scheduled times and rrule. joinMeeting sends the same
        // status without the rrule.
        updateRsvpStatus(meet, 10,
                meet.getScheduledStartTime(), meet.getScheduledEndTime(),
                meet.getRrule(), callback);
    }

    @Override
    public void addMeetingsListener(MeetingsListener listener) {
        // Stores a single listener; a second call replaces the first one rather than adding to it.
        this.scheduledBoardListener = listener;
    }

    @Override
    public void addMeetingListener(MeetingListener listener) {
        this.rsvpListener = listener;
    }

    @Override
    public void addMeetingStateListener(MeetingStateListener listener) {
       this.meetListener = listener;
    }

    @Override
    public void inviteAttendees(UserBinder meet, String topic, InviteRequest inviteRequest, boolean silent, boolean notify, boolean instant, String originalMeetId, final ResultCallback<Void> callback) {
        Request request = new Request("MEET_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        // The invite is addressed to the meet's board, and the request is marked as a board
        // session when the client reports that board's session as valid.
        request.setObjectId(meet.getBoardId());
        if(meetApi.isSessionValid(meet.getBoardId())) {
            request.setBoardSession(true);
        }

        List<String> emails = inviteRequest.getEmails();
        List<String> userIds = inviteRequest.getUserIds();
        List<String> teamIds = inviteRequest.getTeamIds();

        List<String> phoneNums = inviteRequest.getPhoneNumbers();
        List<String> uniqueIds = inviteRequest.getUniqueIds();

        // An empty or null originalMeetId is sent as "", so this item is present in every invite.
        request.addDataItem("original_board_id", TextUtils.isEmpty(originalMeetId) ? "" : originalMeetId);
        request.addDataItem("emails", emails);
        request.addDataItem("user_ids", userIds);
        request.addDataItem("team_ids", teamIds);

        request.addDataItem("phone_nums", phoneNums);
        request.addDataItem("unique_ids", uniqueIds);

        // Flag mapping: silent sets invite_directly; the "silent" argument is notify OR instant;
        // email_off and sms_off follow notify. Example: silent=false, notify=false, instant=true
        // gives invite_directly=false, silent=true, email_off=false, sms_off=false.
        request.addArgument("invite_directly", silent);
        request.addArgument("silent", notify || instant);
        request.addArgument("email_off", notify);
        request.addArgument("sms_off", notify);
        // instant sets both the instant-meet flag and the accepted-RSVP flag.
        request.addDataItem("is_instant_meet", instant);
        request.addDataItem("set_rsvp_accepted", instant);

        Log.d(TAG, "inviteToMeet(), request={}", request);
        meetApi.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String errorMsg) {
                if ((response.getStatus() == ResponseStatus.SUCCESS) && (callback != null)) {
                    callback.onCompleted(null);
                } else if ((response.getStatus() != ResponseStatus.SUCCESS) && (callback != null)) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void endMeeting(final UserBinder meet, final ResultCallback<Void> callback) {
        // Sends RSVP status 20 with meet's times and rrule. removeMeeting sends the same status
        // without the rrule.
        updateRsvpStatus(meet, 20,
                meet.getScheduledStartTime(), meet.getScheduledEndTime(),
                meet.getRrule(), callback);
    }

    /**
     * Delegates with a null session key and a null password. The request therefore carries "" for
     * originalMeetId and no password item.
     */
    @Override
    public void scheduleMeeting(String topic, long startTime, long endTime,
                                String timeZoneId, String originalMeetId,
                                String agenda, boolean isFlexibleMeet,
                                String recurrenceRule, long reminderInterval,
                                boolean isPrivate, boolean isPasswordProtected,
                                boolean enableWaitingRoom, int waitingRoomAudience,
                                Map<String, String> tags,
                                boolean silent, String location, VendorMeetServiceData data,
                                ResultCallback<UserBinder> callback) {

        // Forwards to createMeeting with originalSessionKey and meetPassword as null.
        createMeeting(topic, startTime, endTime, timeZoneId, originalMeetId, agenda,
                isFlexibleMeet, recurrenceRule, reminderInterval,
                isPrivate, isPasswordProtected,
                enableWaitingRoom, waitingRoomAudience,
                tags, null, silent, null, location, data, callback);
    }

    @Override
    public void startMeeting(UserBinder meet, final ResultCallback<Void> callback) {
        // Sends DISMISS_MEET for the meet's board under the user object id. The dismissed time is
        // always 0, whatever the meet's state.
        Request request = new Request("DISMISS_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meetApi.getUserObjectId());
        request.addDataItem("board_id", meet.getBoardId());
        long dismissTime = 0;
        request.addDataItem("dismissed_time", dismissTime);
        Log.d(TAG, "updateDismissedTime(), request={}", request);
        meetApi.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String errorMsg) {
                Log.d(TAG, "updateDismissedTime(), response={}", response);
                if ((response.getStatus() == ResponseStatus.SUCCESS) && (callback != null)) {
                    callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void updateRsvp(String sessionKey, int status, ResultCallback<Void> callback) {
        // Addressed by session key rather than board id. is_aosm is TRUE here, while
        // updateRsvpStatus sends FALSE together with start and end times.
        Request request = new Request("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionKey);
        request.addDataItem("is_aosm", Boolean.TRUE);
        request.addDataItem("rsvp_status", status);
        Log.d(TAG, "updateAOSMStatus(), request={}", request);
        // The static handler only drives the callback. Unlike updateRsvpStatus, rsvpListener is
        // not told.
        meetApi.sendRequest(request, (response, error) -> onUpdateAosmStatusResponse(callback, response, error));
    }

    @Override
    public void addAttendees(UserBinder meet, String topic, InviteRequest userCaches, ResultCallback<Void> callback) {
        // All flags are false and originalMeetId is null, so invite_directly, silent, email_off,
        // sms_off and both instant items are false, and original_board_id is "".
        inviteAttendees(meet, topic, userCaches, false, false, false, null, callback);
    }

    @Override
    public void joinMeeting(UserBinder meet, final ResultCallback<Void> callback) {
        // Sends status 10 with the scheduled times only, because the rrule is passed as null.
        updateRsvpStatus(meet, 10,
                meet.getScheduledStartTime(), meet.getScheduledEndTime(),
                null, callback);
    }

    @Override
    public void createMeetReminder(UserBinder meet, long reminderInterval, ResultCallback<Void> callback) {
        // Addressed to the user object, with the board id and interval as data. The callback
        // receives null on success.
        Request request = new Request("CREATE_MEET_REMINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meetApi.getUserObjectId());
        request.addDataItem("board_id", meet.getBoardId());
        request.addDataItem("reminder_interval", reminderInterval);

        Log.d(TAG, "createMeetReminder(), request={}", request);
        meetApi.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String errorMsg) {
                Log.d(TAG, "createMeetReminder(), response={}", response);
                if ((response.getStatus() == ResponseStatus.SUCCESS) && (callback != null)) {
                    callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void fetchUpcomingMeetings(long from, long to, ResultCallback<Collection<UserBinder>> callback) {
        // Goes through retrieveMeetList with no original meet id and without scheduled boards.
        fetchMeetingsByRange(from, to, null, callback);
    }

    @Override
    public void removeMeeting(UserBinder meet, ResultCallback<Void> callback) {
        // Status 20 without an rrule, unlike endMeeting, which sends the meet's rrule.
        updateRsvpStatus(meet, 20,
                meet.getScheduledStartTime(), meet.getScheduledEndTime(), null, callback);
    }

    /**
     * Throws IllegalArgumentException if fromTimestamp > toTimestamp. 0/0 passes this check and
     * means no range.
     */
    public void subscribeMeets(final long fromTimestamp, final long toTimestamp,
                               final ResultCallback<Collection<UserBinder>> callback) {
        if (fromTimestamp > toTimestamp)
            throw new IllegalArgumentException("subscribeMeets(), <startTime> is greater than <endTime>");

        // This random id is both the subscription key and the request id. The callback is
        // registered under it before subscribe sends the request.
        final String subscriptionId = UUID.randomUUID().toString();
        subscriptionIds.add(subscriptionId);

        meetApi.registerSubscription(subscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String errorMsg) {
                // onUpdate carries later pushes for this subscription. onResponse carries
                // the first list and completes the caller's callback.
                handleMeetsUpdate(response);
            }

            @Override
            public void onResponse(Response response, String errorMsg) {
                // The first reply fills meetsById, and the callback receives the map's values
                // view.
                onMeetsSubscribed(response, "meets", meetsById, callback);
            }
        });

        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(subscriptionId);
        request.setSubscribe(true);
        request.setObjectId(meetApi.getUserObjectId());
        request.addDataItem("property", "meets");
        // A range is sent only when both bounds are positive. Example: from=0, to=5000 passes the
        // check but sends no range. from=100, to=50 throws before any state changes.
        if ((fromTimestamp > 0) && (toTimestamp > 0)) {
            request.addArgument("from_timestamp", fromTimestamp);
            request.addArgument("to_timestamp", toTimestamp);
        }

        Log.d(TAG, "subscribeMeets(), request={}", request);
        meetApi.subscribe(request);
    }

    /**
     * Same pattern as subscribeMeets for the scheduled_boards list and scheduledBoardsById. Here
     * it is only called with 0 and 0.
     */
    private void subscribeScheduledBoards(final long fromTimestamp, final long toTimestamp,
                                final ResultCallback<Collection<UserBinder>> callback) {
        if(fromTimestamp > toTimestamp)
            throw new IllegalArgumentException("subscribeScheduleWorkspaces(), <startTime> is greater than <endTime>");

        final String subscriptionId = UUID.randomUUID().toString();
        subscriptionIds.add(subscriptionId);

        meetApi.registerSubscription(subscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String errorMsg) {
                // Later pushes go to handleScheduledBoardsUpdate; the first reply goes to
                // onMeetsSubscribed below.
                handleScheduledBoardsUpdate(response);
            }

            @Override
            public void onResponse(Response response, String errorMsg) {
                onMeetsSubscribed(response, "scheduled_boards", scheduledBoardsById, callback);
            }
        });

        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(subscriptionId);
        request.setSubscribe(true);
        request.setObjectId(meetApi.getUserObjectId());
        request.addDataItem("property", "scheduled_boards");
        if ((fromTimestamp > 0) && (toTimestamp > 0)) {
            request.addArgument("from_timestamp", fromTimestamp);
            request.addArgument("to_timestamp", toTimestamp);
        }

        Log.d(TAG, "subscribeScheduleWorkspaces(), request={}", request);
        meetApi.subscribe(request);
    }

    private void retrieveMeetList(long fromTimestamp, long toTimestamp, final String originalMeetId,
                                   boolean includeScheduledBoards,
                                   final ResultCallback<Collection<UserBinder>> callback) {
        // One-shot load, not a subscription. The range goes in data items here, while the
        // subscriptions send it as arguments.
        Request request = new Request("USER_LOAD_DURATION_MEETINGS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meetApi.getUserObjectId());
        // As in the subscriptions, the range is sent only when both bounds are positive. There is
        // no ordering check here, so from > to is passed through.
        if ((fromTimestamp > 0) && (toTimestamp > 0)) {
            request.addDataItem("from_timestamp", fromTimestamp);
            request.addDataItem("to_timestamp", toTimestamp);
        }
        if(!TextUtils.isEmpty(originalMeetId)) {
            request.addDataItem("original_board_id", originalMeetId);
        }
        // Always sent, so the reply's "scheduled_boards" list depends on this flag.
        request.addDataItem("include_schedule_boards", includeScheduledBoards);

        Log.d(TAG, "retrieveMeetList(), request={}", request);
        meetApi.sendRequest(request, (response, error) -> onRetrieveMeetList(callback, response, error));
    }

    private void sendScheduleMeetRequest(String topic, long startTime, long endTime,
                                         String timeZoneId, String originalMeetId,
                                         String agenda, boolean isFlexibleMeet,
                                         String recurrenceRule, long reminderInterval,
                                         boolean isPrivate,
                                         boolean isPasswordProtected,
                                         boolean enableWaitingRoom,
                                         int waitingRoomAudience,
                                         Map<String, String> tags,
                                         String originalSessionKey,
                                         boolean silent,
                                         String meetPassword,
                                         String location,
                                         VendorMeetServiceData data,
                                         SdkClient.ErrorCallback errorCallback) {
        // Rejects an empty topic or a zero time synchronously. A negative time passes this check
        // but is then left out by the > 0 tests below. Example: startTime=-1 sends no
        // scheduled_start_time.
        if (TextUtils.isEmpty(topic) || startTime == 0 || endTime == 0) {
            throw new IllegalArgumentException("<topic>, <startTime> or <endTime> must be specified");
        }

        Request request = new Request("SCHEDULE_MEET");
        request.setRequestId(UUID.randomUUID().toString());

        // One flag drives all three arguments, so a silent schedule turns off both email and SMS.
        request.addArgument("silent", silent);
        request.addArgument("email_off", silent);
        request.addArgument("sms_off", silent);

        // Basic info
        request.addDataItem("topic", topic);
        request.addDataItem("timezone", timeZoneId);
        // original_meet_id is filled from originalSessionKey and original_board_id from
        // originalMeetId. Both fall back to "" when empty.
        request.addDataItem("original_meet_id", TextUtils.isEmpty(originalSessionKey) ? "" : originalSessionKey);
        request.addDataItem("original_board_id", TextUtils.isEmpty(originalMeetId) ? "" : originalMeetId);
        request.addDataItem("agenda", TextUtils.isEmpty(agenda) ? "" : agenda);
        // is_flexible is sent as TRUE whatever isFlexibleMeet is. That argument instead sets
        // auto_recording to "1" or "0" further down.
        request.addDataItem("is_flexible", Boolean.TRUE);

        // Privacy settings
        request.addDataItem("is_private", isPrivate);
        request.addDataItem("is_password_protected", isPasswordProtected);
        request.addDataItem("enable_waiting_room", enableWaitingRoom);
        request.addDataItem("waiting_room_audience", waitingRoomAudience);

        // Timing
        if (startTime > 0) request.addDataItem("scheduled_start_time", startTime);
        if (endTime > 0) request.addDataItem("scheduled_end_time", endTime);
        request.addDataItem("reminder_interval", reminderInterval);
        request.addDataItem("auto_recording", isFlexibleMeet ? "1" : "0");

        // Recurrence
        if (!TextUtils.isEmpty(recurrenceRule)) {
            request.addDataItem("rrule", recurrenceRule);
        }

        if (!TextUtils.isEmpty(meetPassword)) {
            request.addDataItem("password", meetPassword);
        }

        // Vendor service: offline meets carry a location, external vendors carry their meet links
        if (data != null && Objects.equals(data.getServiceType(), "SERVICE_OFFLINE")) {
            request.addDataItem("vendor_service_type", 2);
            request.addDataItem("location", location);
        } else if (data != null && !Objects.equals(data.getServiceType(), "SERVICE_DEFAULT")) {
            if ("SERVICE_ZOOM".equals(data.getServiceType())) {
                request.addDataItem("vendor_service_type", 1);
            } else {
                request.addDataItem("vendor_service_type", 20);
            }
            request.addDataItem("vendor_start_meet_url", data.getStartMeetUrl());
            request.addDataItem("vendor_join_meet_url", data.getJoinMeetUrl());
            request.addDataItem("vendor_meet_id", data.getMeetId());
            // The owner is sent only when non-empty, while the URL and meet id items are sent even
            // when null.
            if (!TextUtils.isEmpty(data.getServiceOwner())) {
                request.addDataItem("vendor_service_owner", data.getServiceOwner());
            }
        }

        // Entries with an empty key or value are dropped. If every entry is dropped, an empty
        // "tags" list is still sent. On a JSONException, entries built before it are kept and
        // still sent.
        if(tags != null && !tags.isEmpty()) {
            // Tags are sent as a list of key/value objects under "tags".
            List<JSONObject> tagArray = new ArrayList<>();
            try {
                for (Map.Entry<String, String> tag : tags.entrySet()) {
                    if (!TextUtils.isEmpty(tag.getKey()) && !TextUtils.isEmpty(tag.getValue())) {
                        JSONObject tagObj = new JSONObject();
                        tagObj.put("key", tag.getKey());
                        tagObj.put("value", tag.getValue());
                        tagArray.add(tagObj);
                    }
                }
            } catch (JSONException ex) {
                Log.w(TAG, "", ex);
            }
            request.addDataItem("tags", tagArray);
        }

        Log.d(TAG, "sendScheduleMeetRequest(), request={}", request);
        // Responses go to the caller's callback, which for createMeeting is
        // onScheduleMeetResponse.
        meetApi.sendRequest(request, errorCallback);
    }

    private void sendUpdateMeetRequest(final UserBinder meet, String originalMeetId, String topic,
                                       long startTime, long endTime,
                                       String timeZoneId, String agenda,
                                       Boolean isFlexibleMeet,
                                       String recurrenceRule, String repeatEndDate,
                                       boolean resetMemberStatus, boolean silent,
                                       Boolean hostVideoEnabled,
                                       Boolean participantVideoEnabled,
                                       Long reminderInterval,
                                       Boolean muteOnEntry,
                                       Boolean isPrivate,
                                       Boolean isPasswordProtected,
                                       Boolean enableWaitingRoom,
                                       Integer waitingRoomAudience,
                                       String location,
                                       SdkClient.ErrorCallback errorCallback) {
        // The update is addressed to the meet's board, with the board session flag set when that
        // session is valid.
        Request request = new Request("UPDATE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meet.getBoardId());
        if (meetApi.isSessionValid(meet.getBoardId())) {
            request.setBoardSession(true);
        }

        // Always present, with "" for an empty id, unlike the other fields, which are left out
        // when unset.
        request.addDataItem("original_board_id", StringUtils.isEmpty(originalMeetId) ? "" : originalMeetId);
        // Topic and timezone are skipped when empty, but agenda is skipped only when null. An
        // empty agenda is therefore sent while an empty topic is not.
        if (!StringUtils.isEmpty(topic)) request.addDataItem("topic", topic);
        if (!StringUtils.isEmpty(timeZoneId)) request.addDataItem("timezone", timeZoneId);
        if (agenda != null) request.addDataItem("agenda", agenda);
        // Times are sent only when positive, so 0 leaves them out of the update.
        if (startTime > 0) request.addDataItem("scheduled_start_time", startTime);
        // Any non-null rrule is sent, including "". repeatEndDate is sent under "exdate".
        if(recurrenceRule != null) request.addDataItem("rrule", recurrenceRule);
        if(repeatEndDate != null) {
            request.addDataItem("exdate", repeatEndDate);
        }
        if (endTime > 0) request.addDataItem("scheduled_end_time", endTime);
        // Null sends nothing. When the ACL forces auto recording, only true is sent. Example:
        // forced with false is omitted, forced with true sends "1", and not forced with false
        // sends "0".
        if (isFlexibleMeet != null &&
                (!MepCoreManager.getInstance().getAclManager().isAutoRecordingForced() || isFlexibleMeet)) {
            request.addDataItem("auto_recording", isFlexibleMeet ? "1" : "0");
        }
        if (reminderInterval != null) {
            request.addDataItem("reminder_interval", reminderInterval);
        }
        // These four arguments are sent on every update, unlike the nullable data items.
        request.addArgument("reset_member_status", resetMemberStatus);
        request.addArgument("silent", silent);
        request.addArgument("email_off", silent);
        request.addArgument("sms_off", silent);

        // Each nullable setting below is sent only when non-null, so null leaves that item out of
        // the request.
        if (hostVideoEnabled != null) {
            request.addDataItem("host_video_on", hostVideoEnabled);
        }
        if (participantVideoEnabled != null) {
            request.addDataItem("participant_video_on", participantVideoEnabled);
        }
        if (muteOnEntry != null) {
            request.addDataItem("mute_participants_upon_entry", muteOnEntry);
        }

        if (isPrivate != null) {
            request.addDataItem("is_private", isPrivate);
        }
        if (isPasswordProtected != null) {
            request.addDataItem("is_password_protected", isPasswordProtected);
        }
        if (enableWaitingRoom != null) {
            request.addDataItem("enable_waiting_room", enableWaitingRoom);
        }
        if (waitingRoomAudience != null) {
            request.addDataItem("waiting_room_audience", waitingRoomAudience);
        }
        if (location != null) {
            request.addDataItem("location", location);
        }

        Log.d(TAG, "sendUpdateMeetRequest(), request={}", request);
        meetApi.sendRequest(request, errorCallback);
    }

    private void updateRsvpStatus(final UserBinder meet, final int rsvpStatus, long startTime, long endTime, String rrule, final ResultCallback<Void> callback) {
        Request request = new Request("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        // Addressed by board id with is_aosm FALSE. dtstart and dtend are sent even when 0, and
        // the rrule only when non-empty.
        request.setObjectId(meet.getBoardId());
        request.addDataItem("is_aosm", Boolean.FALSE);
        request.addDataItem("rsvp_status", rsvpStatus);
        request.addDataItem("dtstart", startTime);
        request.addDataItem("dtend", endTime);
        if (!TextUtils.isEmpty(rrule)) {
            request.addDataItem("rrule", rrule);
        }

        Log.d(TAG, "updateRSVPStatus(), request={}", request);
        meetApi.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String error) {
                Log.d(TAG, "updateRSVPStatus(), response={}", response);
                // With a null callback this returns early, so rsvpListener is not told either.
                if (callback == null) {
                    return;
                }

                // Success is read from isSuccessful here, while most handlers compare getStatus
                // with SUCCESS.
                if (response.isSuccessful()) {
                    // The callback completes first, then rsvpListener gets the meet and the
                    // numeric status that was sent.
                    callback.onCompleted(null);
                    if (rsvpListener != null) {
                        rsvpListener.onMeetingStatusChanged(meet, rsvpStatus);
                    }
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    private void handleMeetsUpdate(Response response) {
        Log.d(TAG, "handleMeetsUpdate response = {}" , response);
        // Failed pushes and pushes without a "meets" list are dropped, and no callback or listener
        // is told.
        if (response.getStatus() != ResponseStatus.SUCCESS) {
            return;
        }

        List<ResponseData> meetList = response.getData().getDataList("meets");
        if (meetList == null) {
            return;
        }

        List<UserBinder> addedMeets = null;
        List<UserBinder> updatedMeets = null;
        List<UserBinder> deletedMeets = null;

        for(ResponseData meetData : meetList) {
            // Each entry carries an id and an operation. Entries with any other operation are
            // skipped.
            String meetId = meetData.getString("id");
            String operation = meetData.getString("operation");

            if ("ADD".equals(operation)) {
                // ADD reuses a cached instance or creates and caches a new one. An id repeated in
                // one push puts the same object into addedMeets twice.
                UserBinder meet = meetsById.get(meetId);
                if (meet == null) {
                    meet = new UserBinder();
                    meet.setId(meetId);
                    meet.setAccessToken(meetApi.getUserObjectId());
                    meetsById.put(meetId, meet);
                }

                if (addedMeets == null) {
                    addedMeets = new ArrayList<>();
                }
                addedMeets.add(meet);

            } else if ("UPDATE".equals(operation)) {
                // UPDATE uses the cached instance if there is one. Otherwise it builds a new
                // object that is not put into meetsById.
                UserBinder meet = meetsById.get(meetId);
                if (meet == null) {
                    meet = new UserBinder();
                    meet.setId(meetId);
                    meet.setAccessToken(meetApi.getUserObjectId());
                }

                if (updatedMeets == null) {
                    updatedMeets = new ArrayList<>();
                }
                meet.clearCache();
                updatedMeets.add(meet);

            } else if ("DELETE".equals(operation)) {
                UserBinder meet = meetsById.remove(meetId);
                if (meet == null) {
                    meet = new UserBinder();
                    meet.setId(meetId);
                    meet.setAccessToken(meetApi.getUserObjectId());
                }

                if (deletedMeets == null) {
                    deletedMeets = new ArrayList<>();
                }
                deletedMeets.add(meet);
            }
        }

        // Lists are created only when needed, and the listener is told in the order created,
        // updated, deleted, skipping empty kinds. Without a listener the map changes still happen.
        if (meetListener != null) {
            if (addedMeets != null && !addedMeets.isEmpty()) {
                meetListener.onMeetingCreated(addedMeets);
            }
            if (updatedMeets != null && !updatedMeets.isEmpty()) {
                meetListener.onMeetingUpdated(updatedMeets);
            }

            if (deletedMeets != null && !deletedMeets.isEmpty()) {
                meetListener.onMeetingDeleted(deletedMeets);
            }
        }
    }

    private void onMeetsSubscribed(Response response, String listKey, Map<String, UserBinder> cache,
                                   ResultCallback<Collection<UserBinder>> callback) {
        // Failure reports error code 0 with response.toString() as the message, not the response's
        // own error code and message.
        if (response.getStatus() != ResponseStatus.SUCCESS ) {
            if (callback != null) {
                callback.onError(0, response.toString());
            }
            return;
        }

        List<ResponseData> meetList = response.getData().getDataList(listKey);
        if (meetList != null) {
            for(ResponseData meetData : meetList) {
                String boardId = meetData.getString("id");

                // Every entry becomes a new object that replaces any cached one with the same id.
                // References handed out earlier are no longer the map's instances.
                UserBinder board = new UserBinder();
                board.setId(boardId);
                board.setAccessToken(meetApi.getUserObjectId());
                cache.put(boardId, board);
            }
        }

        if (callback != null) {
            // The callback gets the map's live values view. It holds entries from earlier calls
            // and pushes too, not only this reply.
            callback.onCompleted(cache.values());
        }
    }

    private void onRetrieveMeetList(ResultCallback callback, Response response, String error) {

        if(response.getStatus() == ResponseStatus.SUCCESS) {
            List<UserBinder> meets = new ArrayList<>();
            ResponseData responseData = response.getData();
            // The state flag is read before the lists, so it is updated even when both lists are
            // missing.
            meetStateUpToDate = responseData.getBoolean("MEET_STATE_UPTODATE");
            Log.d(TAG, "retrieveMeetList(), mMeetStateUpToDate={}", meetStateUpToDate);
            // Meets come first and scheduled boards after them in one result list, each also
            // cached in its own map. An id present in both lists appears twice.
            List<ResponseData> meetList = responseData.getDataList("meets");
            if (meetList != null) {
                for (ResponseData meetData : meetList) {
                    String boardId = meetData.getString("id");

                    UserBinder board = new UserBinder();
                    board.setId(boardId);
                    board.setAccessToken(meetApi.getUserObjectId());
                    meets.add(board);

                    meetsById.put(boardId, board);
                }
            }

            List<ResponseData> meetData = responseData.getDataList("scheduled_boards");
            if (meetData != null) {
                for (ResponseData board1Data : meetData) {
                    String boardId = board1Data.getString("id");
                    UserBinder board = new UserBinder();
                    board.setId(boardId);
                    board.setAccessToken(meetApi.getUserObjectId());
                    meets.add(board);
                    scheduledBoardsById.put(boardId, board);
                }
            }

            if(callback != null) {
                // The callback gets only this reply's entries, not the cached maps.
                callback.onCompleted(meets);
            }
        } else if(callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    private void handleScheduledBoardsUpdate(Response response) {
        Log.d(TAG, "handleWorkspacesUpdate response = {}", response);
        // Follows the same steps as handleMeetsUpdate, but against scheduledBoardsById and the
        // "scheduled_boards" list.
        if(response.getStatus() == ResponseStatus.SUCCESS ) {
            List<ResponseData> boardList = response.getData().getDataList("scheduled_boards");
            if (boardList != null) {
                List<UserBinder> addWorkspaces = null;
                List<UserBinder> updateWorkspaces = null;
                List<UserBinder> removeWorkspaces = null;

                for (ResponseData meetData : boardList) {
                    String boardId = meetData.getString("id");
                    String operation = meetData.getString("operation");
                    if ("ADD".equals(operation)) {
                        UserBinder board = scheduledBoardsById.get(boardId);
                        if (board == null) {
                            board = new UserBinder();
                            board.setId(boardId);
                            board.setAccessToken(meetApi.getUserObjectId());
                            scheduledBoardsById.put(boardId, board);
                        }
                        if (addWorkspaces == null) {
                            addWorkspaces = new ArrayList<>();
                        }
                        addWorkspaces.add(board);
                    } else if ("UPDATE".equals(operation)) {
                        UserBinder board = scheduledBoardsById.get(boardId);

                        if (board == null) {
                            board = new UserBinder();
                            board.setId(boardId);
                            board.setAccessToken(meetApi.getUserObjectId());
                        }

                        if (updateWorkspaces == null) {
                            updateWorkspaces = new ArrayList<>();
                        }
                        board.clearCache();
                        updateWorkspaces.add(board);
                    } else if ("DELETE".equals(operation)) {
                        UserBinder board = scheduledBoardsById.remove(boardId);
                        if (board == null) {
                            board = new UserBinder();
                            board.setId(boardId);
                            board.setAccessToken(meetApi.getUserObjectId());
                        }

                        if (removeWorkspaces == null)
                            removeWorkspaces = new ArrayList<>();
                        removeWorkspaces.add(board);
                    }
                }

                // ADD lists go to onMeetingsUpdated, UPDATE lists to onMeetingsLoaded and DELETE
                // lists to onMeetingsRemoved, in that order, skipping empty kinds.
                if (scheduledBoardListener != null) {
                    if (addWorkspaces != null && !addWorkspaces.isEmpty())
                        scheduledBoardListener.onMeetingsUpdated(addWorkspaces);
                    if (updateWorkspaces != null && !updateWorkspaces.isEmpty())
                        scheduledBoardListener.onMeetingsLoaded(updateWorkspaces);
                    if (removeWorkspaces != null && !removeWorkspaces.isEmpty())
                        scheduledBoardListener.onMeetingsRemoved(removeWorkspaces);
                }
            }
        }
    }

    private void onScheduleMeetResponse(Response response, ResultCallback<UserBinder> callback) {
        Log.d(TAG, "scheduleMeet(), response={}", response);

        if(response.getStatus() == ResponseStatus.SUCCESS) {
            // The new board is built from the reply's "id" and handed to the callback. It is not
            // put into either cache.
            String boardId = response.getData().getString("id");

            UserBinder board = new UserBinder();
            board.setId(boardId);
            board.setAccessToken(meetApi.getUserObjectId());

            if(callback != null) {
                callback.onCompleted(board);
            }
        } else if(callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Static because it only drives the callback. A null callback makes the response go unused
     * apart from the log line.
     */
    private static void onUpdateAosmStatusResponse(ResultCallback callback, Response response, String error) {
        Log.d(TAG, "updateAOSMStatus(), response={}", response);
        if (callback == null) {
            return;
        }

        if(response.isSuccessful()) {
            callback.onCompleted(null);
        } else {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

}
