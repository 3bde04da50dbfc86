package melnevex.lib.data.converter;

import melnevex.lib.data.UserFollowInfo;
import melnevex.lib.download.JsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a UserFollowInfo from the reply's "d" object; a reply without it throws JSONException.
 */
public class UserFollowInfoConverter extends JsonConverter<UserFollowInfo> {

	@Override
	protected UserFollowInfo parseCore(JSONObject json) throws JSONException {
		return new UserFollowInfo(json.getJSONObject("d"));
	}
}
