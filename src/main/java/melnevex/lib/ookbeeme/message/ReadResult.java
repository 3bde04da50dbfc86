package melnevex.lib.ookbeeme.message;

import org.a.a.a.i;
import org.a.a.a.m;
import org.json.JSONObject;

@i(ignoreUnknown = true)
public class ReadResult {
	
	@m("isSuccess")
	private boolean success;
	
	@m("userMessage")
	private String userMessage;

	public ReadResult() {
	}

	/**
	 * The opt getters mean a missing key gives false and an empty string.
	 */
	public ReadResult(JSONObject json) {
		success = json.optBoolean("isSuccess");
		userMessage = json.optString("userMessage");
	}

}
