/*
 * Fetches upload details with a GET to the given URL. The auth token is taken from the current
 * session when the request is built, and the reply is mapped into UploadInfoResponse.
 */
package melnevex.lib.ookbeeme.service.account;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.SessionManager;

public class GetUploadInfoRequest
        extends AuthenticatedRequest
{
    @Override
    public Object loadDataFromNetwork()
            throws Exception {
        return this.getUploadInfo();
    }

    public GetUploadInfoRequest(String url, String appCode) {
        super(url, UploadInfoResponse.class);
        this.setTokenVersion(2);
        // This throws NullPointerException if there is no session, account or token at
        // construction.
        this.setToken(SessionManager.getInstance().getSession().getAccount().getToken().getAccessToken());
        this.setAppCode(appCode);
    }

    public UploadInfoResponse getUploadInfo()
            throws Exception {
        return this.createRestTemplate().getForObject(this.getUrl(), UploadInfoResponse.class, new Object[0]);
    }
}
