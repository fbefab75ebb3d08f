package app.ooo;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.call.util.PresenceTimeUtils;
import app.workspace.PresenceManager;
import core.AppContext;

/**
 * One presence choice of the presence list: a default status (available, busy, away), or a
 * custom message the user saved (status, title and message).
 */
public class Presence {

    public final int status;
    /** Empty for plain statuses and custom messages; "away" for the away entry. */
    public final String type;
    public final String title;
    public final String message;
    private final boolean isDefault;

    public Presence(int status, String type, String title, String message, boolean isDefault) {
        this.status = status;
        this.type = type;
        this.title = title;
        this.message = message;
        this.isDefault = isDefault;
    }

    public Presence(PresenceManager.CustomMessage message) {
        this(message.status, "", message.title, message.message, false);
    }

    public boolean isDefault() {
        return isDefault;
    }

    /** True when {@code message} holds this entry's status, title and message. */
    public boolean matches(PresenceManager.CustomMessage message) {
        return message != null && status == message.status
                && Objects.equals(title, message.title)
                && Objects.equals(message.message, this.message);
    }

    /** The built-in entries, titled with the status names. */
    public static List<Presence> defaults() {
        return new ArrayList<>(Arrays.asList(
                ofStatus(100, ""),
                ofStatus(200, ""),
                ofStatus(200, "away")));
    }

    private static Presence ofStatus(int status, String type) {
        return new Presence(status, type, AppContext.getString(PresenceTimeUtils.getStatusStringRes(status, type)), "", true);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("type", type);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putBoolean("is_default", isDefault);
        return bundle;
    }

    public static Presence fromBundle(Bundle bundle) {
        return new Presence(bundle.getInt("status"), bundle.getString("type"), bundle.getString("title"),
                bundle.getString("message"), bundle.getBoolean("is_default"));
    }

    /** The status's message as the user's record keeps it (PresenceData reads it back): {title, msg, type}. */
    public String toMessageJson() {
        try {
            return new JSONObject().put("title", title).put("msg", message).put("type", type).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return "Presence{status=" + status + ", type='" + type + "', title='" + title + "', message='" + message + "', default=" + isDefault + '}';
    }
}
