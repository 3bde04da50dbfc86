/*
 * Sends one POST with no body to the given URL, authorised by the supplied AccessToken, then
 * returns a success result whatever the reply contained.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.AuthorizedRequest;

public class AudioLibraryDeleteRequest extends AuthorizedRequest {

    public AudioLibraryDeleteRequest(String pUrl, AccessToken pAccessToken) {
        super(SuccessResponse.class, pUrl, pAccessToken);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchDelete();
    }
	
	public SuccessResponse fetchDelete() throws Exception {
        // The reply is parsed as AudioChapterListResponse and then discarded.
        getRestTemplate().postForObject(
                getUrl(),
                null,
				AudioChapterListResponse.class,
				new Object[0]
        );

        return SuccessResponse.success();
    }
}
