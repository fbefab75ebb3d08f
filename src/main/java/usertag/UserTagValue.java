package usertag;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON value stored in a user tag such as "Internal_User_Get_Started": whether it is done.
 */
public class UserTagValue {
    private Boolean completed;

    public Boolean isCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("completed", completed);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** The value of a tag's text; null when the text is not such a value. */
    public static UserTagValue parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            UserTagValue value = new UserTagValue();
            if (json.has("completed")) {
                value.setCompleted(json.getBoolean("completed"));
            }
            return value;
        } catch (JSONException e) {
            return null;
        }
    }
}
