/*
 * Fetches the featured-magazine widget: each call of loadDataFromNetwork reads the shared token
 * context afresh, adds the fixed id "0.feature_magazine", and posts the map through
 * getRestTemplate(), decoding the reply as WidgetRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObFeatureMagazineRequest extends AuthorizedRequest<WidgetRequestResult> {

    public ObFeatureMagazineRequest(String baseUrl, String appCode) {
        super(WidgetRequestResult.class, baseUrl, appCode);
    }

    @Override
    public WidgetRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        postData.put("id", "0.feature_magazine");
        return getRestTemplate().postForObject(getUrl(), postData, WidgetRequestResult.class);
    }
}
