/*
 * Turns a JSON object string into nested Java maps, with arrays becoming lists of maps; parse
 * returns null for null input, for JSON that is not an object, or on any failure.
 */
package app.util2;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {

	private static final String TAG = "n0";

	private static List<Object> toList(final JSONArray array) {
		List<Object> list = new ArrayList<Object>();
		try {
			for (int i = 0; i < array.length(); i++) {
				// Each element is cast to JSONObject; the first element that is not one ends the
				// loop, and the list built so far is returned.
				list.add(toMap((JSONObject) array.get(i)));
			}
		} catch (Exception e) {
		}
		return list;
	}

	private static Map<String, Object> toMap(final JSONObject object) {
		Map<String, Object> map = new HashMap<String, Object>();
		Object value;
		Iterator<?> keysItr = object.keys();
		try {
			while (keysItr.hasNext()) {
				String key = keysItr.next().toString();
				// Only arrays are converted; a nested JSONObject value is stored as it is.
				value = object.get(key);
				if (value instanceof JSONArray) {
					map.put(key, toList((JSONArray) value));
				} else {
					map.put(key, value);
				}
			}
		} catch (Exception e) {
		}
		return map;
	}

	public static Map<String, Object> parse(final String str) {
		if (str == null) {
			return null;
		}

		Log.d(TAG, "parse STR=" + str);
		try {
			Object json = new JSONTokener(str).nextValue();
			return toMap((JSONObject) json);
		} catch (Exception e) {
		}

		return null;
	}
}
