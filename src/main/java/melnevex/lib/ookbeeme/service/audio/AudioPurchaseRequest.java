/*
 * Fetches an AudioBookResponse with a GET to the given URL, after the constructor has stored app
 * code, token and token version in the inherited request state.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;

public class AudioPurchaseRequest extends AuthenticatedRequest {
	public AudioPurchaseRequest(String pUrl,String appCode, String serverTokenVersion, int tokenVersion) {
		super(pUrl, AudioBookResponse.class);
		setAppCode(appCode);
		setToken(serverTokenVersion);
		setTokenVersion(tokenVersion);
	}

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchPurchase();
	}

	public AudioBookResponse fetchPurchase() throws Exception {
		return createRestTemplate().getForObject(getUrl(), AudioBookResponse.class, new Object[0]);
	}
}
