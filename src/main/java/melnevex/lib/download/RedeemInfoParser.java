/*
 * Turns a JSON response into a RedeemInfo from its nested "d" object. getJSONObject throws
 * JSONException when "d" is absent.
 */
package melnevex.lib.download;

import melnevex.lib.data.RedeemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemInfoParser extends JsonConverter {
    @Override
    protected Object parseCore(JSONObject obj) throws JSONException {
        return parseRedeemInfo(obj);
    }

    protected RedeemInfo parseRedeemInfo(JSONObject element) throws JSONException {
        return new RedeemInfo(element.getJSONObject("d"));
    }
}
