/*
 * Sends a read-marking request: loadDataFromNetwork calls buildPutRequest, which sends through the
 * inherited sendRequest and wraps the reply's "data" object in a ReadResult.
 */
package melnevex.lib.ookbeeme.message;

import melnevex.lib.ookbeeme.service.JsonPutRequest;

import org.json.JSONObject;

public class MarkReadRequest extends JsonPutRequest {

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return buildPutRequest();
	}

	public MarkReadRequest(String url, String appCode, String token, int tokenVersion, String deviceId) {
		super(url, MarkReadResponse.class);
		setAppCode(appCode);
		setToken(token);
		setTokenVersion(tokenVersion);
		setDeviceId(deviceId);
	}

	public MarkReadResponse buildPutRequest() {
		MarkReadResponse response = new MarkReadResponse();
		try {
			JSONObject json = sendRequest();
			response.setData(new ReadResult(json.getJSONObject("data")));
		} catch (Exception e) {
			// Any failure, such as a missing "data" key, is only printed, and the response is
			// returned with no data set.
			e.printStackTrace();
		}
		return response;
	}

}
