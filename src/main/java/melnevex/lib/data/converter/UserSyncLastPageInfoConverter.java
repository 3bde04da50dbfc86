package melnevex.lib.data.converter;

import melnevex.lib.data.UserSyncLastPageInfo;
import melnevex.lib.download.JsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a UserSyncLastPageInfo from the reply's "d" object; a reply without it throws JSONException.
 */
public class UserSyncLastPageInfoConverter extends JsonConverter<UserSyncLastPageInfo> {

	@Override
	protected UserSyncLastPageInfo parseCore(JSONObject json) throws JSONException {
		return new UserSyncLastPageInfo(json.getJSONObject("d"));
	}
}
