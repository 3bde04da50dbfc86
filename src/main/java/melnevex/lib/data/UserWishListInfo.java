package melnevex.lib.data;

import org.json.JSONObject;

/**
 * Status reply of the wish-list and reading-sync submit calls ("d"): the server's Message, which is
 * "Success" when the call went through.
 */
public class UserWishListInfo {

	private String _message;

	public UserWishListInfo(JSONObject json) {
		_message = json.optString("Message");
	}

	public String getMessage() {
		return _message;
	}
}
