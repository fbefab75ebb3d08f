package app.util3;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关于json的工具类
 */
public final class JsonUtils {
    /**
     * These single instances are returned to every caller, so all callers share the same object.
     */
    private static final JSONObject emptyObject = new JSONObject();
    private static final JSONArray emptyArray = new JSONArray();

    /**
     * 返回一个空的json对象.
     *
     * @return 空的json对象.
     */
    public static JSONObject getEmptyObject() {
        return emptyObject;
    }

    /**
     * 从json对象中得到一个子json数组，如果为null，则返回一个空的json数组.
     *
     * @param object json父对象.
     * @param name   子数组名.
     * @return 对应的json数组，或空的json数组.
     */
    public static JSONArray getArrayOrEmpty(JSONObject object, String name) {
        // optJSONArray gives null both for a missing key and for a non-array value, so both cases
        // return the shared empty array.
        JSONArray array = object.optJSONArray(name);
        return (array == null) ? emptyArray : array;
    }

    /**
     * 从json对象中得到一个子json对象，如果为null，则返回一个空的json对象.
     *
     * @param object json父对象.
     * @param name   子对象名.
     * @return 对应的json子对象，或空的json子对象.
     */
    public static JSONObject getObjectOrEmpty(JSONObject object, String name) {
        JSONObject childObject = object.optJSONObject(name);
        return (childObject == null) ? emptyObject : childObject;
    }
}
