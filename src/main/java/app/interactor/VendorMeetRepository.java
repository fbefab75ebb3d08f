/*
 * Declares the operations for scheduled meetings, each held as a UserBinder, which may be backed
 * by a separate meeting service described by VendorMeetServiceData. It covers listing meetings by
 * user or time range, creating, scheduling, updating, patching, starting, joining, ending,
 * removing and deleting them, plus reminders, invites and RSVP. Results arrive through a
 * ResultCallback, and changes are also pushed to listeners registered with
 * addMeetingStateListener, addMeetingsListener and addMeetingListener. The three default methods
 * only forward to clearCache, createMeetReminder and fetchUpcomingMeetings.
 */
package app.interactor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.model2.UserBinder;
import invite.InviteRequest;

/**
 * Contract for vendor meeting operations (create, fetch, update, delete, etc.).
 */
public interface VendorMeetRepository {

    /**
     * Created, updated and deleted meetings are pushed here as UserBinder lists, even when only
     * one meeting changed.
     */
    void addMeetingStateListener(MeetingStateListener listener);

    void release();

    void clearCache();

    void fetchMeetingList(ResultCallback<Collection<UserBinder>> meetingListener);

    void fetchAllMeetings(ResultCallback<Collection<UserBinder>> meetingListener);

    void fetchMeetingsByUser(String sessionKey, ResultCallback<Collection<UserBinder>> meetingsListener);

    /**
     * from and to bound the time window. fetchMeetings adds includeScheduledBoards and
     * fetchMeetingsByRange adds an originalMeetId to the same window; queryMeets forwards to this
     * method.
     */
    void fetchUpcomingMeetings(long from, long to, ResultCallback<Collection<UserBinder>> meetingsListener);

    void fetchMeetings(long from, long to, boolean includeScheduledBoards, ResultCallback<Collection<UserBinder>> meetingsListener);

    void fetchMeetingsByRange(long from, long to, String originalMeetId, ResultCallback<Collection<UserBinder>> meetingsListener);

    /**
     * Differs from scheduleMeeting by also taking originalSessionKey and meetPassword. Both accept
     * the service data and answer with the created meeting as a UserBinder.
     */
    void createMeeting(String topic, long startTime, long endTime, String timeZoneId,
                       String originalMeetId, String agenda, boolean isFlexibleMeet,
                       String recurrenceRule, long reminderInterval, boolean isPrivate, boolean isPasswordProtected,
                       boolean enableWaitingRoom, int waitingRoomAudience, Map<String, String> tags,
                       String originalSessionKey, boolean silent, String meetPassword,
                       String location, VendorMeetServiceData data, ResultCallback<UserBinder> meetingCallback);

    void getMeeting(UserBinder meeting, ResultCallback<UserBinder> meetingListener);

    /**
     * Schedule new meeting. <br/>
     */
    void scheduleMeeting(String topic, long startTime, long endTime, String timeZoneId,
                         String originalMeetId, String agenda, boolean isFlexibleMeet,
                         String recurrenceRule, long reminderInterval, boolean isPrivate, boolean isPasswordProtected,
                         boolean enableWaitingRoom, int waitingRoomAudience, Map<String, String> tags,
                         boolean silent, String location,
                         VendorMeetServiceData data, ResultCallback<UserBinder> callback);


    /**
     * Many options here are boxed Boolean, Long and Integer, so null is a possible value. resetMemberStatus
     * and silent stay primitive.
     */
    void updateMeeting(UserBinder meeting, String originalMeetId, String topic, long startTime, long endTime, String timeZoneId,
                       String agenda, Boolean isFlexibleMeet, String recurrenceRule, String repeatEndDate,
                       boolean resetMemberStatus, boolean silent, Boolean hostVideoEnabled, Boolean participantVideoEnabled,
                       Long reminderInterval, Boolean muteOnEntry, Boolean isPrivate,
                       Boolean isPasswordProtected, Boolean enableWaitingRoom,
                       Integer waitingRoomAudience, String location, ResultCallback<UserBinder> listener);

    /**
     * Like updateMeeting with fewer fields; every option here is boxed or a String and may be null.
     */
    void patchMeeting(UserBinder meeting, String topic, long startTime, long endTime, String timeZoneId,
                      String agenda, Boolean isFlexibleMeet, String recurrenceRule,
                      String repeatEndDate, Long reminderInterval, Boolean isPrivate,
                      Boolean isPasswordProtected, Boolean enableWaitingRoom, Integer waitingRoomAudience, ResultCallback<UserBinder> listener);

    /**
     * Start the meeting. <br>
     */
    void startMeeting(UserBinder meeting, ResultCallback<Void> startCallback);

    void joinMeeting(UserBinder meeting, ResultCallback<Void> listener);

    void deleteMeeting(UserBinder meeting, ResultCallback<Void> callback);

    /**
     * Sends CREATE_MEET_REMINDER with this reminder interval.
     */
    void createMeetReminder(UserBinder meeting, long reminderInterval, ResultCallback<Void> callback);

    void endMeeting(UserBinder meeting, ResultCallback<Void> listener);

    void removeMeeting(UserBinder meeting, ResultCallback<Void> listener);


    /**
     * Invite attendees to current meeting.
     */
    public void inviteAttendees(UserBinder meeting, String topic, InviteRequest inviteRequest, boolean silent, boolean notify,
                                boolean instant, String originalMeetId, ResultCallback<Void> listener);

    /**
     * Add attendees to current meeting.
     */
    public void addAttendees(UserBinder meeting, String topic, InviteRequest userCaches, ResultCallback<Void> listener);

    /**
     * Keyed by a session key rather than a UserBinder, unlike most of the meeting operations here.
     */
    void updateRsvp(String sessionKey, int status, ResultCallback<Void> listener);

    /**
     * Answers synchronously, so it can be checked before any of the callback-based calls.
     */
    boolean isVendorMeetEnabled();

    void addMeetingsListener(MeetingsListener listener);

    public class VendorMeetServiceData {
        /**
         * All five fields are set only by the constructor and are exposed through getters alone.
         */
        private String serviceType;

        private String startMeetUrl;
        private String joinMeetUrl;
        private String meetId;
        private String serviceOwner;

        public VendorMeetServiceData(String serviceType, String startMeetUrl, String joinMeetUrl, String meetId, String serviceOwner) {
            this.serviceType = serviceType;
            this.startMeetUrl = startMeetUrl;
            this.joinMeetUrl = joinMeetUrl;
            this.meetId = meetId;
            this.serviceOwner = serviceOwner;
        }

        public String getJoinMeetUrl() {
            return joinMeetUrl;
        }

        public String getMeetId() {
            return meetId;
        }

        public String getServiceOwner() {
            return serviceOwner;
        }

        public String getServiceType() {
            return serviceType;
        }

        public String getStartMeetUrl() {
            return startMeetUrl;
        }

        @Override
        public String toString() {
            // serviceType is printed without quotes and the other four fields inside single
            // quotes. A null field prints as the text null, for example meetId='null'.
            return "VendorMeetServiceData{" +
                    "serviceType=" + serviceType +
                    ", startMeetUrl='" + startMeetUrl + '\'' +
                    ", joinMeetUrl='" + joinMeetUrl + '\'' +
                    ", meetId='" + meetId + '\'' +
                    ", serviceOwner='" + serviceOwner + '\'' +
                    '}';
        }
    }

    void addMeetingListener(MeetingListener listener);

    interface MeetingsListener {
        public void onMeetingsLoaded(List<UserBinder> meetings);

        public void onMeetingsUpdated(List<UserBinder> meetings);

        public void onMeetingsRemoved(List<UserBinder> meetings);
    }

    interface MeetingStateListener {

        public void onMeetingCreated(List<UserBinder> meeting);

        public void onMeetingUpdated(List<UserBinder> meeting);

        public void onMeetingDeleted(List<UserBinder> meeting);
    }

    /**
     * Per-meeting status changes arrive here with the meeting and an int status, while
     * MeetingsListener and MeetingStateListener cover list-level changes.
     */
    public interface MeetingListener {

        /**
         * Called when the meeting status is changed.
         * @param status the new meet status.
         */
        public void onMeetingStatusChanged(UserBinder meeting, int status);
    }

    default void cleanup() {
        // cleanup only clears the cache; it does not call release.
        clearCache();
    }

    default void createReminder(UserBinder meet, long time, ResultCallback<Void> callback) {
        // Arguments pass through in order, with time becoming reminderInterval.
        createMeetReminder(meet, time, callback);
    }

    default void queryMeets(long from, long to, ResultCallback<Collection<UserBinder>> callback) {
        // Forwards to fetchUpcomingMeetings, not to fetchMeetings.
        fetchUpcomingMeetings(from, to, callback);
    }
}
