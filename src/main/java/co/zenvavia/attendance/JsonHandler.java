package co.zenvavia.attendance;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler {

    private JSONObject jsonObject;

    public JsonHandler(String json) {
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "JsonHandler: not a JSON object: " + json);
            jsonObject = new JSONObject();
        }
    }

    /** The key's value as a string; null when the key is absent. */
    public String getKeyValue(String key) {
        return jsonObject.has(key) ? jsonObject.optString(key) : null;
    }
}
