/*
 * Fetches the featured-book widget by posting the shared token context and the fixed id
 * "0.feature_book" to getUrl(), returning the reply as WidgetRequestResult; it differs from the
 * other feature requests only in that id.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObFeatureBookRequest extends AuthorizedRequest<WidgetRequestResult> {

    public ObFeatureBookRequest(String baseUrl, String appCode) {
        super(WidgetRequestResult.class, baseUrl, appCode);
    }

    @Override
    public WidgetRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        postData.put("id", "0.feature_book");
        return getRestTemplate().postForObject(getUrl(), postData, WidgetRequestResult.class);
    }
}
