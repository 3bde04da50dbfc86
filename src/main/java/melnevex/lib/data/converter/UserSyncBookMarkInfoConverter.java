package melnevex.lib.data.converter;

import melnevex.lib.data.UserSyncBookMarkInfo;
import melnevex.lib.download.JsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one bookmark entry; listConverter() reads the array under "d".
 */
public class UserSyncBookMarkInfoConverter extends JsonConverter<UserSyncBookMarkInfo> {

	@Override
	protected UserSyncBookMarkInfo parseCore(JSONObject json) throws JSONException {
		return new UserSyncBookMarkInfo(json);
	}
}
