/*
 * Wraps one JSON object from a response so callers can read it without checks or exceptions. Child
 * objects and lists come back wrapped in the same type, so nested data is read the same way at
 * every level. Unlike the other reads, getObject gives null when the child is missing.
 */
package app.protocol;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON object of a response. Reads never throw: a missing key gives "", 0, false, an empty list
 * or null (for a child object).
 */
public class ResponseData {

    private final JSONObject json;

    public ResponseData(JSONObject json) {
        // Turning null into an empty object lets every read below use json without a null check.
        this.json = json == null ? new JSONObject() : json;
    }

    public JSONObject toJson() {
        // Gives back the wrapped object itself, so changes made to it show up in later reads.
        return json;
    }

    public boolean has(String key) {
        // A key whose value is JSON null counts as absent, so {"a":null} gives false for "a".
        return json.has(key) && !json.isNull(key);
    }

    public boolean hasKey(String key) {
        return has(key);
    }

    public boolean containsKey(String key) {
        return has(key);
    }

    public Object get(String key) {
        return json.opt(key);
    }

    public String getString(String key) {
        // Checking has first turns a JSON null into "" rather than text; optString turns a number
        // into text, so {"n":5} gives "5".
        return has(key) ? json.optString(key, "") : "";
    }

    public String getValue(String key) {
        return getString(key);
    }

    public String getStringValue(String key) {
        return getString(key);
    }

    public String stringValueWithKey(String key) {
        return getString(key);
    }

    public String optString(String key) {
        return getString(key);
    }

    public String getId() {
        return getString("id");
    }

    public int getInt(String key) {
        // Numbers are narrowed to int and numeric strings are parsed, so "12" gives 12; other
        // values give 0.
        return json.optInt(key, 0);
    }

    public long getLong(String key) {
        return json.optLong(key, 0L);
    }

    public long optLong(String key) {
        return getLong(key);
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key, false);
    }

    public double getDouble(String key) {
        return json.optDouble(key, 0d);
    }

    public int intValueWithKey(String key) {
        return getInt(key);
    }

    public long longValueWithKey(String key) {
        return getLong(key);
    }

    public boolean boolValueWithKey(String key) {
        return getBoolean(key);
    }

    public double doubleValueWithKey(String key) {
        return getDouble(key);
    }

    public ResponseData dataWithKey(String key) {
        return getObject(key);
    }

    /** The child objects listed under the key. */
    public List<ResponseData> getList(String key) {
        // A new list is built on each call, so callers may change it freely.
        List<ResponseData> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Object o = array.opt(i);
                // Entries that are not objects are skipped, so [{"id":"a"},5] gives a list of one.
                if (o instanceof JSONObject) {
                    list.add(new ResponseData((JSONObject) o));
                }
            }
        }
        return list;
    }

    public List<ResponseData> getDataList(String key) {
        return getList(key);
    }

    public List<ResponseData> getObjectList(String key) {
        return getList(key);
    }

    public List<ResponseData> getChildren(String key) {
        return getList(key);
    }

    public List<ResponseData> datasWithKey(String key) {
        return getList(key);
    }

    public List<ResponseData> getArray(String key) {
        return getList(key);
    }

    /** The strings listed under the key (for a list of objects, their ids). */
    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Object o = array.opt(i);
                // Objects give their "id", or "" when they have none; other values go through
                // String.valueOf, so ["a",{"id":"b"},7] gives ["a","b","7"].
                list.add(o instanceof JSONObject ? ((JSONObject) o).optString("id") : String.valueOf(o));
            }
        }
        return list;
    }

    public ResponseData getObject(String key) {
        JSONObject child = json.optJSONObject(key);
        // Gives null rather than an empty wrapper when the key is missing or holds no object, so
        // callers must check the result.
        return child == null ? null : new ResponseData(child);
    }

    public ResponseData getJsonObject(String key) {
        return getObject(key);
    }

    public ResponseData getData(String key) {
        return getObject(key);
    }

    public int length() {
        // Counts every key, including ones holding JSON null, which has reports as absent.
        return json.length();
    }

    /** The keys of this object, in its order. */
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
