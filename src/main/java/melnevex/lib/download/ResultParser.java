/*
 * Reads a response of the form d: {ResultCode, MessageKey, Message}; ResultCode 0 means success,
 * and MessageKey becomes the result's value. A missing key throws JSONException.
 */
package melnevex.lib.download;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultParser extends JsonConverter {

	protected Object parseCore(JSONObject j) throws JSONException {
		return parseResult(j);
	}

	protected StringTaskResult parseResult(JSONObject j) throws JSONException {
		JSONObject obj = j.getJSONObject("d");
		int resultCode = obj.getInt("ResultCode");
		String code = obj.getString("MessageKey");
		String message = obj.getString("Message");
		return new StringTaskResult(code, message, resultCode == 0 ? true : false);
	}

}
