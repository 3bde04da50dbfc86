/*
 * Fetches chapter details with a GET through the template from getRestTemplate, authorised by the
 * supplied AccessToken, and returns the body converted to ChapterListResponse without further
 * checks.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.AuthorizedRequest;

public class AudioDetailRequest2 extends AuthorizedRequest {
	public AudioDetailRequest2(String pUrl, AccessToken pAccessToken) {
		super(ChapterListResponse.class, pUrl, pAccessToken);
	}

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchDetail();
	}

	public ChapterListResponse fetchDetail() throws Exception {
		ChapterListResponse mResult = getRestTemplate().getForObject(getUrl(), ChapterListResponse.class, new Object[0]);
		return mResult;
	}
}
