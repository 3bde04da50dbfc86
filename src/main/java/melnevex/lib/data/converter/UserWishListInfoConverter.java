package melnevex.lib.data.converter;

import melnevex.lib.data.UserWishListInfo;
import melnevex.lib.download.JsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a UserWishListInfo from the reply's "d" object; a reply without it throws JSONException.
 */
public class UserWishListInfoConverter extends JsonConverter<UserWishListInfo> {

	@Override
	protected UserWishListInfo parseCore(JSONObject json) throws JSONException {
		return new UserWishListInfo(json.getJSONObject("d"));
	}
}
