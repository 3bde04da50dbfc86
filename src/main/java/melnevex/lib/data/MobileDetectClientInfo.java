package melnevex.lib.data;

import org.json.JSONObject;

/**
 * Reply of GetMobileDetectClientInfo ("d"): the MSISDN the operator sees for this client, "" when
 * the client is not on the operator's network.
 */
public class MobileDetectClientInfo {

	private String _msisdn;

	public MobileDetectClientInfo(JSONObject json) {
		_msisdn = json.optString("MSISDN");
	}

	public String getMSISDN() {
		return _msisdn;
	}
}
