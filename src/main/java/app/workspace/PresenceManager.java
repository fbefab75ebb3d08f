package app.workspace;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.client.SdkClient;
import app.interactor.PresenceInteractor.PresenceData;
import app.interactor.ResultCallback;
import app.model2.User;
import app.protocol.Request;
import app.util.array.ListenerSet;

/**
 * The presence (available, busy, out of office...) of users, as each user's own object in the
 * client's store carries it (presence_status, ooo_start_time, ooo_end_time, ooo_message). A query
 * reads the users' presences and tells the listeners; the signed-in user's custom presence
 * messages are kept on their object too.
 */
public class PresenceManager {

    /** Gets the presences read by a query. Listeners implement one of the three names. */
    public interface PresenceListener {

        default void onPresenceUpdated(Collection<PresenceData> presences) {
            onPresenceChanged(presences);
        }

        default void onPresenceChanged(Collection<PresenceData> presences) {
            onPresentitiesUpdated(presences);
        }

        default void onPresentitiesUpdated(Collection<PresenceData> presences) {
            String me = app.interactor.AppSession.getInstance().getUserId();
            for (PresenceData data : presences) {
                if (data != null && me != null && me.equals(data.userId)) {
                    onPresenceChanged(data);
                }
            }
        }

        /** The signed-in user's own presence changed (listeners of that one only). */
        default void onPresenceChanged(PresenceData presence) {
        }
    }

    /** A presence message the user wrote: status, title and text. */
    public static final class CustomMessage {
        public final int status;
        public final String title;
        public final String message;

        public CustomMessage(int status, String title, String message) {
            this.status = status;
            this.title = title;
            this.message = message;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CustomMessage)) return false;
            CustomMessage that = (CustomMessage) o;
            return status == that.status && Objects.equals(title, that.title) && Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(status, title, message);
        }
    }

    protected final SdkClient client;
    private final ListenerSet<PresenceListener> listeners = new ListenerSet<>();
    private final Map<String, PresenceData> presencesById = new HashMap<>();

    public PresenceManager(SdkClient client) {
        this.client = client;
    }

    public void addListener(PresenceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PresenceListener listener) {
        listeners.remove(listener);
    }

    public void addPresenceListener(PresenceListener listener) {
        addListener(listener);
    }

    public void removePresenceListener(PresenceListener listener) {
        removeListener(listener);
    }

    /** The presence of the user of that id, read from their object. */
    protected PresenceData readPresence(String userId, User source) {
        // the status's message (its title and type, as updatePresence saves it), else the out-of-office one
        String message = client.getProperty(userId, "", "presence_message");
        PresenceData data = new PresenceData(userId,
                client.getIntProperty(userId, "", "presence_status"),
                client.getLongProperty(userId, "", "ooo_start_time"),
                client.getLongProperty(userId, "", "ooo_end_time"),
                TextUtils.isEmpty(message) ? client.getProperty(userId, "", "ooo_message") : message,
                client.getBooleanProperty(userId, "", "is_presence_customized"),
                client.getLongProperty(userId, "", "presence_accessed_time"),
                client.getBooleanProperty(userId, "", "has_push_notification"),
                client.getLongProperty(userId, "", "ooo_recurrence_end"),
                source,
                client.getLongProperty(userId, "", "ooo_recurring_start"),
                client.getLongProperty(userId, "", "ooo_recurring_end"));
        data.updatedTime = client.getLongProperty(userId, "", "updated_time");
        data.idle = client.getBooleanProperty(userId, "", "is_idle");
        String backupUserId = client.getProperty(userId, "", "ooo_backup_user_id");
        data.backupUser = TextUtils.isEmpty(backupUserId) ? null : new User(backupUserId, null);
        synchronized (presencesById) {
            presencesById.put(userId, data);
        }
        return data;
    }

    private List<PresenceData> read(Collection<? extends User> users) {
        List<PresenceData> result = new ArrayList<>();
        if (users != null) {
            for (User user : users) {
                if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                    result.add(readPresence(user.getUserId(), user));
                }
            }
        }
        return result;
    }

    private void notifyListeners(Collection<PresenceData> presences) {
        if (presences.isEmpty()) {
            return;
        }
        for (PresenceListener l : new ArrayList<>(listeners)) {
            l.onPresenceUpdated(new ArrayList<>(presences));
        }
    }

    // ---- queries of several users: the listeners get the presences ----

    public void fetchPresences(Collection<? extends User> users, ResultCallback<Void> callback) {
        notifyListeners(read(users));
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void queryPresences(Collection<? extends User> users, ResultCallback<Void> callback) {
        fetchPresences(users, callback);
    }

    public void queryPresence(Collection<? extends User> users, ResultCallback<Void> callback) {
        fetchPresences(users, callback);
    }

    public void queryPresenceStatus(Collection<? extends User> users, ResultCallback<Void> callback) {
        fetchPresences(users, callback);
    }

    public void refreshStatus(Collection<? extends User> users, ResultCallback<Void> callback) {
        fetchPresences(users, callback);
    }

    public void loadUsers(Collection<? extends User> users, ResultCallback<Void> callback) {
        fetchPresences(users, callback);
    }

    /** The presences of the users, to the callback (and the listeners). */
    public void queryList(Collection<? extends User> users, ResultCallback<List<PresenceData>> callback) {
        List<PresenceData> presences = read(users);
        notifyListeners(presences);
        if (callback != null) {
            callback.onCompleted(presences);
        }
    }

    /** The presences known so far, each read again. */
    public void fetchAllPresences(ResultCallback<List<PresenceData>> callback) {
        List<PresenceData> known;
        synchronized (presencesById) {
            known = new ArrayList<>(presencesById.values());
        }
        List<PresenceData> presences = new ArrayList<>(known.size());
        for (PresenceData data : known) {
            presences.add(readPresence(data.userId, data.source));
        }
        if (callback != null) {
            callback.onCompleted(presences);
        }
    }

    // ---- one user ----

    public void fetchPresence(User user, ResultCallback<PresenceData> callback) {
        PresenceData data = user == null ? null : readPresence(user.getUserId(), user);
        if (data != null) {
            notifyListeners(Collections.singletonList(data));
        }
        if (callback != null) {
            callback.onCompleted(data);
        }
    }

    public void queryPresence(User user, ResultCallback<PresenceData> callback) {
        fetchPresence(user, callback);
    }

    public void loadPresence(User user, ResultCallback<PresenceData> callback) {
        fetchPresence(user, callback);
    }

    // ---- the signed-in user's custom presence messages ----

    /** The messages, from the user's "presence_messages" (a JSON array of {status, title, message}). */
    public List<CustomMessage> getCustomMessages() {
        List<CustomMessage> messages = new ArrayList<>();
        String json = client.getProperty(client.getUserObjectId(), "", "presence_messages");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        messages.add(new CustomMessage(item.optInt("status"), item.optString("title"),
                                item.optString("message")));
                    }
                }
            } catch (JSONException e) {
                // malformed messages read as none
            }
        }
        return messages;
    }

    /** Saves the messages on the user (UPDATE_ME presence_messages). */
    public void updateCustomMessages(List<CustomMessage> messages, final ResultCallback<Void> callback) {
        JSONArray array = new JSONArray();
        for (CustomMessage m : messages) {
            JSONObject item = new JSONObject();
            try {
                item.put("status", m.status);
                item.put("title", m.title);
                item.put("message", m.message);
            } catch (JSONException e) {
                continue;
            }
            array.put(item);
        }
        Request req = newUpdateMe();
        req.addDataItem("presence_messages", array.toString());
        sendUpdateMe(req, callback);
    }

    /**
     * Sets the signed-in user out of office (UPDATE_ME, the user's "ooo_*" fields): from start to
     * end, or every week in the range (start, end of its first week; 0s for none), with the away
     * message (a JSON {title, DefaultIndex, msg, type}) and the backup user. All 0 and empty turn
     * it off.
     */
    public void updateOutOfOffice(long start, long end, long[] weeklyRange, String message, String backupUserId,
                                  final ResultCallback<Void> callback) {
        JSONObject detail = new JSONObject();
        try {
            detail.put("ooo_start_time", start);
            detail.put("ooo_end_time", end);
            detail.put("ooo_backup_user_id", backupUserId == null ? "" : backupUserId);
            detail.put("ooo_message", message == null ? "" : message);
            JSONArray range = new JSONArray();
            if (weeklyRange != null && weeklyRange.length >= 2 && weeklyRange[0] > 0) {
                JSONObject week = new JSONObject();
                week.put("ooo_start_time", weeklyRange[0]);
                week.put("ooo_end_time", weeklyRange[1]);
                range.put(week);
            }
            detail.put("ooo_repeated_range", range);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onError(400, e.getMessage());
            }
            return;
        }
        Request req = newUpdateMe();
        req.addDataItem("ooo_start_time", start);
        req.addDataItem("ooo_end_time", end);
        req.addDataItem("ooo_backup_user_id", backupUserId == null ? "" : backupUserId);
        req.addDataItem("ooo_message", message == null ? "" : message);
        req.addDataItem("ooo_detail", detail.toString());
        sendUpdateMe(req, callback);
    }

    /**
     * Sets the signed-in user's status (100 available, 200 busy or away...) with its message (the
     * JSON readPresence reads back: title, msg, type), until expireAt (UPDATE_ME presence_status).
     */
    public void updatePresence(int status, String message, String expireAt, String timezone, final ResultCallback<Void> callback) {
        Request req = newUpdateMe();
        req.addDataItem("presence_status", status);
        req.addDataItem("is_presence_customized", true);
        req.addDataItem("presence_message", message == null ? "" : message);
        req.addDataItem("presence_expire_at", expireAt == null ? "" : expireAt);
        req.addDataItem("presence_timezone", timezone == null ? "" : timezone);
        sendUpdateMe(req, callback);
    }

    private Request newUpdateMe() {
        Request req = new Request("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserObjectId());
        return req;
    }

    private void sendUpdateMe(Request req, final ResultCallback<Void> callback) {
        client.sendRequest(req, (resp, reqId) -> {
            if (callback == null) {
                return;
            }
            if (resp.isSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }

    /** Forgets the presences read so far. */
    protected void clear() {
        synchronized (presencesById) {
            presencesById.clear();
        }
    }
}
