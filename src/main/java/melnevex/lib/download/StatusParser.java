/*
 * Reads the IsSuccess and Message fields of a d object into a StatusResult with a null value.
 */
package melnevex.lib.download;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusParser extends JsonConverter {

	@Override
	protected Object parseCore(JSONObject object) throws JSONException {
		return parseStatus(object);
	}

	protected StatusResult parseStatus(JSONObject object) throws JSONException {
		JSONObject status = object.getJSONObject("d");
		boolean isSuccess = status.getBoolean("IsSuccess");
		String message = status.getString("Message");
		StatusResult result = new StatusResult(null, message, isSuccess);
		// ResultCode is read from the top-level object, not from d, and is left unset when absent.
		if (object.has("ResultCode")) {
			result.setResultCode(object.getInt("ResultCode"));
		}
		return result;
	}

}
