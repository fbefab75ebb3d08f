package app.model2;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A transaction that carries filled-in data rows and belongs to a form (a userboard), as listed
 * by the user's transaction boards. {@link FormWidget} is the one kind.
 */
public abstract class Transaction2 extends Transaction {

    protected Transaction2(String boardId, String transId) {
        super(boardId, transId);
    }

    /** The form (userboard) the transaction belongs to. */
    public abstract UserBinder getForm();

    /** The data rows flattened into their values. */
    public abstract String[] getValues();

    /** The data rows, a JSON array of objects. */
    public String getData() {
        return super.getString("data");
    }

    public String getContent() {
        return getData();
    }

    public long getTime() {
        return getUpdatedTime();
    }

    public long getCompletedTime() {
        return super.getLong("completed_time");
    }

    /** The transaction's tags, name to value; null when it has none. */
    public Map<String, String> getTags() {
        String tags = super.getString("tags");
        if (TextUtils.isEmpty(tags)) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(tags);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            return null;
        }
        return map;
    }

    /** How long, in seconds, a loaded copy stays fresh. */
    public int getMaxAge() {
        return 0;
    }
}
