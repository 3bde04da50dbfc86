/*
 * Fetches one cross-sale entry with a GET to the address getCacheKey returns, and parses the reply
 * as a CrossSaleResponse.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.EtagCachedRequest;

public class CrossSaleRequest extends EtagCachedRequest {

    public CrossSaleRequest(String url) {
        super(url, CrossSaleResponse.class);
    }

    public CrossSaleResponse fetchCrossSale() throws Exception {
        return createRestTemplate().getForObject(getCacheKey(), CrossSaleResponse.class, new Object[0]);
    }

    @Override public Object loadDataFromNetwork() throws Exception {
        return fetchCrossSale();
    }

}
