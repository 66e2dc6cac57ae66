package unnamed;

import org.json.JSONObject;

/**
 * Reads optional values of the tariff JSON: a missing key or a JSON null gives the default.
 */
public class JsonHelper {

	public static int optInt(JSONObject obj, String key, int defaultValue) {
		if (obj == null || !obj.has(key) || obj.isNull(key)) {
			return defaultValue;
		}
		// A numeric string such as "12" is converted. Any other non-number gives the default.
		return obj.optInt(key, defaultValue);
	}

	public static long optLong(JSONObject obj, String key, long defaultValue) {
		if (obj == null || !obj.has(key) || obj.isNull(key)) {
			return defaultValue;
		}
		return obj.optLong(key, defaultValue);
	}

	public static String optString(JSONObject obj, String key, String defaultValue) {
		// The null check matters here: optString on a JSON null returns the text "null", not the
		// default.
		if (obj == null || !obj.has(key) || obj.isNull(key)) {
			return defaultValue;
		}
		return obj.optString(key, defaultValue);
	}

	/**
	 * The value of key inside the object under outerKey, e.g. {"ident": {"title": "X"}}.
	 */
	public static String optNestedString(JSONObject obj, String outerKey, String key, String defaultValue) {
		// A missing or non-object outer value gives the default, because optJSONObject then
		// returns null.
		return optString(obj == null ? null : obj.optJSONObject(outerKey), key, defaultValue);
	}

	public static int optNestedInt(JSONObject obj, String outerKey, String key, int defaultValue) {
		return optInt(obj == null ? null : obj.optJSONObject(outerKey), key, defaultValue);
	}

	public static long optNestedLong(JSONObject obj, String outerKey, String key, long defaultValue) {
		return optLong(obj == null ? null : obj.optJSONObject(outerKey), key, defaultValue);
	}
}
