/*
 * Turns a JSON response into an AccountInfo by handing its nested "d" object to the AccountInfo
 * constructor; parseCore is the JsonConverter hook that routes here.
 */
package melnevex.lib.download;

import melnevex.lib.data.AccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoParser extends JsonConverter {
    @Override
    protected Object parseCore(JSONObject obj) throws JSONException {
        return parseAccount(obj);
    }

    protected AccountInfo parseAccount(JSONObject element) throws JSONException {
        // getJSONObject throws JSONException when "d" is missing or not an object, so such a
        // response fails the whole parse.
        JSONObject dataIn = element.getJSONObject("d");
        return new AccountInfo(dataIn);
    }
}
