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
     * Three separate registrations exist for three listener types: this, addMeetingsListener and
     * addMeetingListener.
     */
    void addMeetingStateListener(MeetingStateListener listener);

    void release();

    void clearCache();

    void fetchMeetingList(ResultCallback<Collection<UserBinder>> meetingListener);

    void fetchAllMeetings(ResultCallback<Collection<UserBinder>> meetingListener);

    void fetchMeetingsByUser(String binderId, ResultCallback<Collection<UserBinder>> meetingsListener);

    /**
     * The time range is given as two longs. fetchMeetings and fetchMeetingsByRange take the same
     * pair.
     */
    void fetchUpcomingMeetings(long startTime, long endTime, ResultCallback<Collection<UserBinder>> meetingsListener);

    void fetchMeetings(long startTime, long endTime, boolean showAll, ResultCallback<Collection<UserBinder>> meetingsListener);

    void fetchMeetingsByRange(long start, long end, String userId, ResultCallback<Collection<UserBinder>> meetingsListener);

    /**
     * Arguments are positional with long runs of same-typed strings, booleans and longs. Swapping
     * two of them still compiles, so check the order at every call site.
     */
    void createMeeting(String title, long startTime, long endTime, String timezone,
                       String agenda, String location, boolean autoRecord,
                       String reminder, long interval, boolean allowTypo, boolean muteAll,
                       boolean muteOtherAudio, int privacy, Map<String, String> options,
                       String userId, boolean invite, String token,
                       String binderId, VendorMeetServiceData data, ResultCallback<UserBinder> meetingCallback);

    void getMeeting(UserBinder meeting, ResultCallback<UserBinder> meetingListener);

    /**
     * Schedule new meeting. <br/>
     */
    void scheduleMeeting(String title, long startTime, long endTime, String timezone,
                         String agenda, String location, boolean autoRecord,
                         String reminder, long interval, boolean allowTypo, boolean muteAll,
                         boolean muteOtherAudio, int privacy, Map<String, String> options,
                         boolean invite, String token,
                         VendorMeetServiceData data, ResultCallback<UserBinder> callback);


    /**
     * Many options here are boxed Boolean, Long and Integer, so null is a possible value. dryRun
     * and isLive stay primitive.
     */
    void updateMeeting(UserBinder meeting, String title, String agenda, long startTime, long endTime, String timezone,
                       String location, Boolean autoRecord, String deleteTitle, String recurrence,
                       boolean dryRun, boolean isLive, Boolean isBillable, Boolean isRecurring,
                       Long gracePeriod, Boolean isShared, Boolean secondLevel,
                       Boolean displayNotification, Boolean allowTypo,
                       Integer privacy, String inviteToken, ResultCallback<UserBinder> listener);

    /**
     * Same shape as updateMeeting, except that dryRun and isLive are boxed here and may be null.
     */
    void patchMeeting(UserBinder meeting, String title, long startTime, long endTime, String timezone,
                      String location, Boolean autoRecord, String deleteTitle,
                      String binderId, Long currentDate, Boolean dryRun,
                      Boolean isLive, Boolean isShared, Integer authType, ResultCallback<UserBinder> listener);

    /**
     * Start the meeting. <br>
     */
    void startMeeting(UserBinder meeting, ResultCallback<Void> startCallback);

    void joinMeeting(UserBinder meeting, ResultCallback<Void> listener);

    void deleteMeeting(UserBinder meeting, ResultCallback<Void> callback);

    /**
     * reason is passed as a long.
     */
    void cancelMeeting(UserBinder meeting, long reason, ResultCallback<Void> callback);

    void endMeeting(UserBinder meeting, ResultCallback<Void> listener);

    void removeMeeting(UserBinder meeting, ResultCallback<Void> listener);


    /**
     * Invite attendees to current meeting.
     */
    public void inviteAttendees(UserBinder meeting, String attendees, InviteRequest request, boolean resend, boolean expire,
                                boolean includeMe, String extra, ResultCallback<Void> listener);

    /**
     * Add attendees to current meeting.
     */
    public void addAttendees(UserBinder meeting, String attendees, InviteRequest request, ResultCallback<Void> listener);

    /**
     * status is a plain int, and no constants for it are defined here.
     */
    void updateRsvp(String binderId, int status, ResultCallback<Void> listener);

    boolean isVendorMeetEnabled();

    void addMeetingsListener(MeetingsListener listener);

    /**
     * Five strings set once in the constructor. There are no setters, so an instance keeps its
     * values after creation.
     */
    public class VendorMeetServiceData {
        private String serviceType;

        private String startMeetUrl;
        private String joinMeetUrl;
        private String meetId;
        private String serviceOwner;

        /**
         * All five parameters are Strings, in the order type, start URL, join URL, meet id, owner.
         * Swapping two compiles without error.
         */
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
            // Every value except serviceType is wrapped in quotes; a null field prints as null.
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
     * status is an int, and no constants for it are defined in this interface.
     */
    public interface MeetingListener {

        /**
         * Called when the meeting status is changed.
         * @param status the new meet status.
         */
        public void onMeetingStatusChanged(UserBinder meeting, int status);
    }

    default void cleanup() {
        clearCache();
    }

    default void createReminder(UserBinder meet, long time, ResultCallback<Void> callback) {
        cancelMeeting(meet, time, callback);
    }

    default void queryMeets(long from, long to, ResultCallback<Collection<UserBinder>> callback) {
        fetchUpcomingMeetings(from, to, callback);
    }
}
