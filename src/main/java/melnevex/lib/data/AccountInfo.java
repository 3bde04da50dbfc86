package melnevex.lib.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account record of GetAccountInfo ("d"). Its fields are kept as received, so the record saved
 * to the account cache is the one the server sent.
 */
public class AccountInfo {

	private String _json;

	public AccountInfo(JSONObject json) {
		_json = json.toString();
	}

	public JSONObject parseToJson() throws JSONException {
		return new JSONObject(_json);
	}
}
