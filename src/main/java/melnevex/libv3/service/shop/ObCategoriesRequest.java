/*
 * Fetches the shop page's category widgets by posting the shared token context with the fixed id
 * "0.categories" to getUrl(); the constructor only fixes the result type, base URL and app code,
 * and all request data is gathered inside loadDataFromNetwork.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

/**
 * <strong>Features</strong> the request to get data in shop page.<br>
 */
public class ObCategoriesRequest extends AuthorizedRequest<WidgetRequestResult> {

    public ObCategoriesRequest(String baseUrl, String appCode) {
        super(WidgetRequestResult.class, baseUrl, appCode);
    }

    @Override
    public WidgetRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        postData.put("id", "0.categories");
        return getRestTemplate().postForObject(getUrl(), postData, WidgetRequestResult.class);
    }
}
