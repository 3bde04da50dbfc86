/*
 * Runs a GET of the stored URL with the RestTemplate from the inherited createRestTemplate and
 * lets Jackson map the body to UnreadCountResponse; loadDataFromNetwork only delegates to fetch,
 * so exceptions reach the caller.
 */
package melnevex.lib.ookbeeme.message;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;

public class UnreadCountRequest extends AuthenticatedRequest {

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetch();
	}

	public UnreadCountRequest(String url, String appCode, String token, int tokenVersion, String deviceId) {
		super(url, UnreadCountResponse.class);
		setAppCode(appCode);
		setToken(token);
		setTokenVersion(tokenVersion);
		setDeviceId(deviceId);
	}

	public UnreadCountResponse fetch() throws Exception {
		return createRestTemplate().getForObject(getUrl(), UnreadCountResponse.class);
	}

}
