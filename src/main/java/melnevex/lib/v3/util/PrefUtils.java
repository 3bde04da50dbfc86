package melnevex.lib.v3.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the app's shared preferences.
 */
public class PrefUtils {

    public static final String SETTINGS_NAME = "settings";

    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads a map stored as a JSON object string, e.g. {"url":"etag"}. A null or unreadable
     * value gives an empty map.
     */
    public static Map<String, Object> parseMap(String stored) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (stored == null) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.get(key));
            }
        } catch (JSONException e) {
            map.clear();
        }
        return map;
    }
}
