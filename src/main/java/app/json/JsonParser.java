package app.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON messages that the pages send to the app.
 */
public class JsonParser {
    /**
     * Text that is not a JSON object is a fault of the sending page and throws.
     */
    public JsonObject parse(String text) {
        try {
            return new JsonObject(new JSONObject(text));
        } catch (JSONException ex) {
            // The error is unchecked, so a bad message goes up to the caller unless it is caught
            // there.
            throw new IllegalArgumentException("Not a JSON object: " + text, ex);
        }
    }
}
