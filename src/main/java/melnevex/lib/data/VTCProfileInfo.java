package melnevex.lib.data;

import org.json.JSONObject;

/**
 * A VTC profile; holds the last profile reply parsed into it.
 */
public class VTCProfileInfo {

	private JSONObject _lastedRequest;

	public void setLastedRequest(JSONObject json) {
		_lastedRequest = json;
	}
}
