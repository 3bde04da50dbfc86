/*
 * Generic form of the fixed-id widget requests: the caller supplies the widget id, for instance
 * "0.categories", and loadDataFromNetwork posts it unchanged with the shared token context,
 * returning the reply as WidgetRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObGetWidgetByID extends AuthorizedRequest<WidgetRequestResult> {

    private String _id;

    public ObGetWidgetByID(String baseUrl, String appCode, String id) {
        super(WidgetRequestResult.class, baseUrl, appCode);
        _id = id;
    }

    @Override
    public WidgetRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        postData.put("id", _id);
        return getRestTemplate().postForObject(getUrl(), postData, WidgetRequestResult.class);
    }
}
