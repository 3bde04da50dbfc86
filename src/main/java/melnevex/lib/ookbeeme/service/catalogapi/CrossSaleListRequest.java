/*
 * Posts with no body to the given URL and returns the reply as a SuccessResponse; the constructor
 * sets no token, token version or app code, unlike the other authenticated requests here.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.AuthenticatedRequest;

public class CrossSaleListRequest extends AuthenticatedRequest {

    public CrossSaleListRequest(String url) {
        super(url, SuccessResponse.class);
    }

    public SuccessResponse fetchCrossSaleList() throws Exception {
        return createRestTemplate().postForObject(getUrl(), null, SuccessResponse.class, new Object[0]);
    }

    @Override public Object loadDataFromNetwork() throws Exception {
        return fetchCrossSaleList();
    }

}
