package integration.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DocuSign credentials an envelope action carries in its JSON (the transaction's json /
 * extra info / integration credentials): the auth and account it was created with, and whose
 * they are. Read with the JSON keys; a key that is absent reads as null.
 */
public class EnvelopeParams {
    private final JSONObject json;

    public EnvelopeParams(String json) {
        this(parse(json));
    }

    public EnvelopeParams(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getAuthId() {
        return json.optString("auth_id", null);
    }

    public String getBaseUri() {
        return json.optString("base_uri", null);
    }

    public String getAccountId() {
        return json.optString("account_id", null);
    }

    public String getAccountName() {
        return json.optString("account_name", null);
    }

    public String getCreatorUserId() {
        return json.optString("creator_user_id", null);
    }

    public String getOwnerId() {
        return json.optString("owner_id", null);
    }

    public String getUserName() {
        return json.optString("user_name", null);
    }

    public String getEmail() {
        return json.optString("email", null);
    }
}
