/*
 * Turns a JSON response into a MobileDetectClientInfo by taking the object under key "d" and
 * passing it to that class's constructor.
 */
package melnevex.lib.download;

import melnevex.lib.data.MobileDetectClientInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfoParser extends JsonConverter {

	@Override
	protected Object parseCore(JSONObject json) throws JSONException {
		return parseClientInfo(json);
	}
	
	protected MobileDetectClientInfo parseClientInfo(JSONObject json) throws JSONException{
		// Throws JSONException if "d" is absent or not an object.
		json = json.getJSONObject("d");
		MobileDetectClientInfo info = new MobileDetectClientInfo(json);
		return info;
	}
}
