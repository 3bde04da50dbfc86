/*
 * Maps a payment response's d object to a PaysbuyRequestInfo carrying a success flag, reference
 * and approval codes, and an optional error message.
 */
package melnevex.lib.download;

import melnevex.lib.data.PaysbuyRequestInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PaysbuyRequestParser extends JsonConverter {

	@Override
	protected Object parseCore(JSONObject object) throws JSONException {
		return parsePaysbuyRequest(object);
	}

	protected PaysbuyRequestInfo parsePaysbuyRequest(JSONObject object) throws JSONException {
		// Success, ReferencCode and ApproveCode are required, and a missing one throws
		// JSONException. ErrorMessage stays null when absent.
		JSONObject status = object.getJSONObject("d");
		boolean success = status.getBoolean("Success");
		String refCode = status.getString("ReferencCode");
		String approCode = status.getString("ApproveCode");

		String message = null;
		if(status.has("ErrorMessage")){
			message = status.getString("ErrorMessage");
		}

		PaysbuyRequestInfo result = new PaysbuyRequestInfo(success);
		result.setApproveCode(approCode);
		result.setReferrencCode(refCode);
		result.setErrorMessage(message);

		return result;
	}

}
