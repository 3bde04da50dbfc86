/*
 * Sends one POST with a null body to the given URL, using the app code, token and token version
 * stored by the constructor, and returns success once the call returns.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.SuccessResponse;

public class AudioLibraryRemoveRequest extends AuthenticatedRequest {
	public AudioLibraryRemoveRequest(String pUrl,String appCode, String serverTokenVersion, int tokenVersion) {
		super(pUrl, SuccessResponse.class);
		setAppCode(appCode);
		setToken(serverTokenVersion);
		setTokenVersion(tokenVersion);
	}

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchRemove();
	}

	public SuccessResponse fetchRemove() throws Exception {
		// The parsed reply is discarded.
		createRestTemplate().postForObject(getUrl(), null, SuccessResponse.class, new Object[0]);

		return SuccessResponse.success();
	}

}
