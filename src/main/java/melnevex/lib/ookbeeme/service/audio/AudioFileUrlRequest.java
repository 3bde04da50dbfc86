/*
 * Fetches a LibraryItemListResponse with a GET to the given URL, after the constructor has placed
 * app code, token and token version in the inherited request state.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;

public class AudioFileUrlRequest extends AuthenticatedRequest {
	public AudioFileUrlRequest(String pUrl,String appCode, String serverTokenVersion, int tokenVersion) {
		super(pUrl, LibraryItemListResponse.class);
		setAppCode(appCode);
		setToken(serverTokenVersion);
		setTokenVersion(tokenVersion);
	}

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchFileUrl();
	}

	public LibraryItemListResponse fetchFileUrl() throws Exception {
		return createRestTemplate().getForObject(getUrl(), LibraryItemListResponse.class, new Object[0]);
	}
}
