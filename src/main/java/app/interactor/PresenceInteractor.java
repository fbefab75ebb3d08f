package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.model2.User;

/**
 * Interface to handle the presence data retrieving for users
 */
public interface PresenceInteractor {

    void clear();

    /**
     * Method to fetch all the presences
     *
     * @param callback Callback to notify the result
     */
    void fetchAllPresences(ResultCallback<List<PresenceData>> callback);

    /**
     * Method to request presences for the users specified.
     *
     * @param userIds  User Ids to request the presences
     * @param callback Callback to notify the result
     */
    void fetchPresences(Collection<String> userIds, ResultCallback<List<PresenceData>> callback);

    /**
     * Request to update current user's presence with expiration time
     *
     * @param status   Presence status
     * @param message  Message to explain
     * @param expireAt Expiration time
     * @param timezone Expiration time's timezone
     * @param callback Callback to notify the result
     */
    void updatePresence(int status, String message, String expireAt, String timezone, ResultCallback<Void> callback);

    void addListener(PresenceListener listener);

    void removeListener(PresenceListener listener);

    void setPresence(long presenceStartTime, long presenceEndTime, int presenceStatus, String messageText, String
            messageIndex, long[] recurringDateRange, ResultCallback<Void> callback);

    interface PresenceListener {

        void onPresencesLoaded(List<PresenceData> list);
    }

    /**
     * Object to notify user's presences data change
     */
    final class PresenceData {

        public final String userId;
        public final boolean customized;
        public final long accessedTime;
        public final boolean hasPushNtf;
        public final long recurrenceEnd;
        public final User source;
        public final String message;
        public final String type;
        public final int status;

        public final long startTime;
        public final long endTime;

        public final String title;
        public final int index;

        /** The default reason index (-1 for none) and the user's own message, as the alerts read them. */
        public final int reasonType;
        public final String customMessage;

        /** Set by the reader after construction: when the presence last changed, the idle flag, the OOO backup user. */
        public long updatedTime;
        public boolean idle;
        public User backupUser;

        /**
         * The only mutable field. Index 0 holds the range start and index 1 the end, and the array
         * can be changed after construction.
         */
        public long[] recurringDateRange = new long[2];

        /**
         * givenData is a JSON string parsed by MessageData. Null, empty or malformed data gives an
         * empty title and message, an empty type and index -1.
         */
        public PresenceData(String userId, int status, long startTime, long endTime, String givenData, boolean
                customized, long accessedTime, boolean hasPushNtf, long recurrenceEnd, User source, long
                recurringDateRangeStart, long recurringDateRangeEnd) {
            this.userId = userId;
            this.status = status;
            this.startTime = startTime;
            this.endTime = endTime;

            MessageData message = MessageData.parse(givenData);
            title = message.title;
            index = message.index;
            this.message = message.message;
            type = message.type;
            reasonType = index;
            customMessage = this.message;

            this.customized = customized;
            this.accessedTime = accessedTime;
            this.hasPushNtf = hasPushNtf;
            this.recurrenceEnd = recurrenceEnd;
            this.source = source;

            recurringDateRange[0] = recurringDateRangeStart;
            recurringDateRange[1] = recurringDateRangeEnd;
        }

        public boolean isConflict() {
            return status == 400;
        }

        /**
         * Check whether this user presence reminder is still pending
         *
         * @return true if still pending state, false otherwise
         */
        public boolean isPendingReminder() {
            // Every condition must hold: status 300, not customized, push enabled and a positive
            // accessedTime.
            return status == 300 && !customized && hasPushNtf && accessedTime > 0;
        }

        @Override
        public String toString() {
            return "PresenceData{" + "userId='" + userId + '\'' + ", status=" + status + ", title='" + title + '\'' +
                    ", " +
                    "message='" + message + '\'' + ", type='" + type + '\'' + ", index=" + index + ", startTime=" +
                    startTime + ", endTime=" + endTime + ", isCustomized=" + customized + ", accessedTime=" +
                    accessedTime + ", hasPushNtf=" + hasPushNtf + ", recurringDateRange=[" + recurringDateRange[0] +
                    ", " + recurringDateRange[1] + "]}";
        }
    }

    class PresenceUpdate {

        String message;
        private long tag;
        private long endTime;
        private String type;
        long[] recurringDateRange = new long[2];

        public long[] getRecurringDateRange() {
            return recurringDateRange;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Keeps the given array itself, so later changes made by the caller show through.
         */
        public void setRecurringDateRange(long[] recurringDateRange) {
            this.recurringDateRange = recurringDateRange;
        }

        /**
         * The start time is kept in the field named tag.
         */
        public void setStartTime(long tag) {
            this.tag = tag;
        }
    }

    final class MessageData {
        public final String title;
        public final int index;
        public final String message;
        public final String type;

        MessageData(String title, int index, String message, String type) {
            this.title = title == null ? "" : title;
            this.index = index;
            // The message is kept only when no default index is set (index < 0). For example, with
            // index 2 and message "Busy" the stored message is "". The title is never null, but
            // the type may be.
            this.message = index < 0 && message != null ? message : "";
            this.type = type;
        }

        public static MessageData parse(String data) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject json = new JSONObject(data);
                    String title = json.optString("title");
                    // A missing DefaultIndex becomes -1. A non-numeric one throws, and parsing
                    // falls through to the empty result below.
                    int index = json.has("DefaultIndex") ? json.getInt("DefaultIndex") : -1;
                    String message = json.optString("msg");
                    String type = json.optString("type");
                    return new MessageData(title, index, message, type);
                } catch (JSONException e) {
                    Log.w("MessageData", "", e);
                }
            }
            // Returned for null, empty or malformed data.
            return new MessageData("", -1, "", "");
        }

        /**
         * Skips empty fields and a negative index. An index of -1 is therefore left out, and parse
         * reads it back as -1.
         */
        String toJson() {
            JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty(title))
                    json.put("title", title);
                if (index >= 0)
                    json.put("DefaultIndex", index);
                if (!TextUtils.isEmpty(message))
                    json.put("msg", message);
                if (!TextUtils.isEmpty(type))
                    json.put("type", type);
            } catch (JSONException e) {
                Log.w("MessageData", "", e);
            }
            return json.toString();
        }
    }
}
