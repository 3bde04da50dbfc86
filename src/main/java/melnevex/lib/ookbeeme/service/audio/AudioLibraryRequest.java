/*
 * Fetches the audio library with a GET through the template from createRestTemplate2, authorised
 * by the supplied AccessToken, and returns the body as an AudioLibraryResponse carrying a
 * LibraryPage.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.AuthorizedRequest;

public class AudioLibraryRequest extends AuthorizedRequest {
	public AudioLibraryRequest(String pUrl, AccessToken pAccessToken) {
		super(AudioLibraryResponse.class, pUrl, pAccessToken);
	}

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchLibrary();
	}

	public AudioLibraryResponse fetchLibrary() throws Exception {
		AudioLibraryResponse mResult = createRestTemplate2().getForObject(getUrl(), AudioLibraryResponse.class, new Object[0]);
		return mResult;
	}
}
