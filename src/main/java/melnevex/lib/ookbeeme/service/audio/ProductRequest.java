/*
 * POSTs with no body to the given URL and decodes the reply as an AudioStatusResponse. The
 * constructor first stores the app code, token and token version on the AuthenticatedRequest base.
 * LibraryService.addToWishlist builds it.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;

public class ProductRequest extends AuthenticatedRequest {

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchResult();
	}

	public ProductRequest(String url, String appCode, String token,int version) {
		super(url, AudioStatusResponse.class);
		// extra info for the request
		setAppCode(appCode);
		setToken(token);
		setTokenVersion(version);
	}

	public AudioStatusResponse fetchResult() throws Exception {
		return createRestTemplate().postForObject(getUrl(), null, AudioStatusResponse.class, new Object[0]);
	}
}
