/*
 * Fetches one AudioLibraryResponse, whose payload is a LibraryPage, with a GET to the given URL,
 * after the constructor has stored app code, token and token version in the inherited state.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;

public class AudioLibraryPageRequest extends AuthenticatedRequest {
	public AudioLibraryPageRequest(String pUrl,String appCode, String serverTokenVersion, int tokenVersion) {
		super(pUrl, AudioLibraryResponse.class);
		setAppCode(appCode);
		setToken(serverTokenVersion);
		setTokenVersion(tokenVersion);
	}

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchLibraryPage();
	}

	public AudioLibraryResponse fetchLibraryPage() throws Exception {
		return createRestTemplate().getForObject(getUrl(), AudioLibraryResponse.class, new Object[0]);
	}
}
