/*
 * Stores app code, token and token version in the inherited request, then on loadDataFromNetwork
 * sends one delete call to the URL and returns a success result.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.SuccessResponse;

public class AudioCompleteRequest extends AuthenticatedRequest {
	public AudioCompleteRequest(String pUrl,String appCode, String serverTokenVersion, int tokenVersion) {
		super(pUrl, SuccessResponse.class);
		setAppCode(appCode);
		setToken(serverTokenVersion);
		setTokenVersion(tokenVersion);
	}

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchComplete();
	}

	public SuccessResponse fetchComplete() throws Exception {
        createRestTemplate().delete(getUrl(), new Object[]{SuccessResponse.class});

		// Returned only when the delete call does not throw.
		return SuccessResponse.success();
	}
}
