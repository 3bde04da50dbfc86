/*
 * Push registration data: a device token and an optional register value, read from and written to
 * JSON.
 */
package melnevex.lib.ookbeeme.service;

import org.json.JSONException;
import org.json.JSONObject;

public class PushProfile {

    private String deviceToken;
    private String register;

    public PushProfile(String sample) {
        deviceToken = sample;
    }


    /**
     * A missing deviceToken becomes an empty string and a missing register stays null.
     */
    public PushProfile(JSONObject json) {
        deviceToken = json.optString("deviceToken", "");
        register = json.optString("register",null);

    }

    public JSONObject toJson() {

        JSONObject json = new JSONObject();
        try {
            json.put("deviceToken",deviceToken);
            // A null register is left out of the output.
            if(register != null)
                json.put("register",register);

        } catch (JSONException e) {
        }
        return json;
    }

}
