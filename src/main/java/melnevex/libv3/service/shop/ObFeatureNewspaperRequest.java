/*
 * Fetches the featured-newspaper widget with the same body shape as the other feature requests:
 * the shared token context under "tokenContext" and the fixed id "0.feature_newspaper", posted to
 * getUrl() and decoded as WidgetRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObFeatureNewspaperRequest extends AuthorizedRequest<WidgetRequestResult> {

    public ObFeatureNewspaperRequest(String baseUrl, String appCode) {
        super(WidgetRequestResult.class, baseUrl, appCode );
    }

    @Override
    public WidgetRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        postData.put("id", "0.feature_newspaper");
        return getRestTemplate().postForObject(getUrl(), postData, WidgetRequestResult.class);
    }
}
