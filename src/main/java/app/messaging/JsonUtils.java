package app.messaging;

import org.json.JSONObject;

public final class JsonUtils {
    /** The string under key, or null when there is none. */
    public static String getString(JSONObject json, String key) {
        return json.optString(key, null);
    }
}
