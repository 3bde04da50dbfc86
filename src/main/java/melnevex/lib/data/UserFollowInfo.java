package melnevex.lib.data;

import org.json.JSONObject;

/**
 * Status reply of the follow, unfollow, subscribe and block calls ("d").
 */
public class UserFollowInfo {

	private String _message;

	public UserFollowInfo(JSONObject json) {
		_message = json.optString("Message");
	}
}
