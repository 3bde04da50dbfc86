/*
 * Adapts a VTCProfileInfo to JsonConverter: parseCore passes the JSON to setLastedRequest on the
 * profile given at construction and returns that same object.
 */
package melnevex.lib.data;

import melnevex.lib.download.JsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class VTCProfileJsonConverter extends JsonConverter<VTCProfileInfo>{
	private VTCProfileInfo _profile;
	public VTCProfileJsonConverter(VTCProfileInfo profileInfo){
		_profile = profileInfo;
	}

	@Override
	protected VTCProfileInfo parseCore(JSONObject json) throws JSONException {		
		_profile.setLastedRequest(json);
		return _profile;
	}
}
