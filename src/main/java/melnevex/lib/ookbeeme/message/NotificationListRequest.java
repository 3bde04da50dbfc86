/*
 * Runs a GET of the stored URL with the RestTemplate from the inherited createRestTemplate and
 * lets Jackson map the body to NotificationListResponse; loadDataFromNetwork only delegates to
 * fetch, so exceptions reach the caller.
 */
package melnevex.lib.ookbeeme.message;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;

public class NotificationListRequest extends AuthenticatedRequest {

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetch();
	}

	public NotificationListRequest(String url, String appCode, String token, int tokenVersion, String deviceId) {
		super(url, NotificationListResponse.class);
		setAppCode(appCode);
		setToken(token);
		setTokenVersion(tokenVersion);
		setDeviceId(deviceId);
	}

	public NotificationListResponse fetch() throws Exception {
		return createRestTemplate().getForObject(getUrl(), NotificationListResponse.class);
	}

}
