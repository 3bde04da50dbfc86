/*
 * Fetches share information with a GET to the given URL, using the caller's secret as the
 * version-2 token and the id as the app code, and returns it as a ShareInfoResponse.
 */
package melnevex.lib.ookbeeme.service.account;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;

public class ShareInfoRequest extends AuthenticatedRequest {

    public ShareInfoRequest(String url, String authId, String authSecret) {
        super(url, ShareInfoResponse.class);

        setToken(authSecret);
        setTokenVersion(2);
        setAppCode(authId);
    }

    public ShareInfoResponse fetchShareInfo() throws Exception {
        return createRestTemplate().getForObject(getUrl(), ShareInfoResponse.class, new Object[0]);
    }

    @Override public Object loadDataFromNetwork() throws Exception {
        return fetchShareInfo();
    }

}
