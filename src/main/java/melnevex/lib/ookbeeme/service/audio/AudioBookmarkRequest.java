/*
 * Sends one delete call to the given URL through the template from createRestTemplate, after the
 * constructor has stored app code, token and token version in the inherited request state.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.SuccessResponse;

public class AudioBookmarkRequest extends AuthenticatedRequest {

	public AudioBookmarkRequest(String pUrl,String appCode, String serverTokenVersion, int tokenVersion) {
		super(pUrl, SuccessResponse.class);
		setAppCode(appCode);
		setToken(serverTokenVersion);
		setTokenVersion(tokenVersion);
	}

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchBookmark();
	}

	public SuccessResponse fetchBookmark() throws Exception {
		createRestTemplate().delete(getUrl(), new Object[]{SuccessResponse.class});

		// Reaching this line means the delete call did not throw; no body from the server is read.
		return SuccessResponse.success();
	}

}
