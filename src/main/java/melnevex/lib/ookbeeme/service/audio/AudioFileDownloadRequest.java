/*
 * Sends one delete call to the given URL through the template from getRestTemplate, authorised by
 * the supplied AccessToken, and reports success once that call returns.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.AuthorizedRequest;

public class AudioFileDownloadRequest extends AuthorizedRequest {

    public AudioFileDownloadRequest(String pUrl, AccessToken pAccessToken) {
        super(SuccessResponse.class, pUrl, pAccessToken);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchDownload();
    }
	
	public SuccessResponse fetchDownload() throws Exception {
        getRestTemplate().delete(getUrl(), new Object[]{AudioChapterListResponse.class});

        // A server error leaves this method as an exception, so this line is reached only after
        // the delete call completes.
        return SuccessResponse.success();
    }
}
