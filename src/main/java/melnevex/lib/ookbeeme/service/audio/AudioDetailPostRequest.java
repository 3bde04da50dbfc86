/*
 * Fetches chapter details with a GET to the given URL and returns the body converted to
 * ChapterListResponse, after the constructor has stored app code, token and token version in the
 * inherited request state.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;

public class AudioDetailPostRequest extends AuthenticatedRequest {
	public AudioDetailPostRequest(String pUrl,String appCode, String serverTokenVersion, int tokenVersion) {
		super(pUrl, ChapterListResponse.class);
		setAppCode(appCode);
		setToken(serverTokenVersion);
		setTokenVersion(tokenVersion);
	}

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchDetail();
	}

	public ChapterListResponse fetchDetail() throws Exception {
		return createRestTemplate().getForObject(getUrl(), ChapterListResponse.class, new Object[0]);
	}
}
