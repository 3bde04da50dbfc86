/*
 * Fetches a list of library items with a GET through the template from createRestTemplate2,
 * authorised by the supplied AccessToken, and returns the body as LibraryItemListResponse.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.AuthorizedRequest;

public class AudioFileRequest extends AuthorizedRequest {
	public AudioFileRequest(String pUrl, AccessToken pAccessToken) {
		super(LibraryItemListResponse.class, pUrl, pAccessToken);
	}

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchFile();
	}

	public LibraryItemListResponse fetchFile() throws Exception {
		LibraryItemListResponse mResult = createRestTemplate2().getForObject(getUrl(), LibraryItemListResponse.class, new Object[0]);
		return mResult;
	}
}
