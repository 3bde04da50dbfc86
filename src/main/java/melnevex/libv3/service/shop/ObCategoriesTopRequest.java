/*
 * Fetches the top-categories widget: loadDataFromNetwork sends the shared token context and the
 * fixed id "0.categories_top" as a POST body and returns the reply decoded as WidgetRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObCategoriesTopRequest extends AuthorizedRequest<WidgetRequestResult> {

    public ObCategoriesTopRequest(String baseUrl, String appCode) {
        super(WidgetRequestResult.class, baseUrl, appCode);
    }

    @Override
    public WidgetRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        // Only this id separates it from the other category request.
        postData.put("id", "0.categories_top");
        return getRestTemplate().postForObject(getUrl(), postData, WidgetRequestResult.class);
    }
}
