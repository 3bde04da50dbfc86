package melnevex.lib.data;

import org.json.JSONObject;

/**
 * Reply of RedeemProduct ("d"): IsSuccess and the Message to show. Both keys are optional.
 */
public class RedeemInfo {

	private boolean _success;
	private String _message;

	public RedeemInfo(JSONObject json) {
		_success = json.optBoolean("IsSuccess");
		_message = json.optString("Message");
	}

	public boolean isSuccess() {
		return _success;
	}

	public String getMessage() {
		return _message;
	}
}
