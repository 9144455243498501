package app.json;

import org.json.JSONObject;

/**
 * A JSON object of a page message. A missing key reads as null, or false for a boolean.
 */
public class JsonObject {
    private final JSONObject json;

    public JsonObject(JSONObject json) {
        this.json = json;
    }

    public JsonObject getObject(String key) {
        JSONObject value = json.optJSONObject(key);
        return value != null ? new JsonObject(value) : null;
    }

    public boolean getBoolean(String key) {
        // A missing value, or one that is not a boolean, reads as false.
        return json.optBoolean(key);
    }

    public String getString(String key) {
        // isNull is true for a missing key and for JSON null; optString alone would give "" or
        // "null" for those, and it turns a number into its text.
        return json.isNull(key) ? null : json.optString(key);
    }
}
