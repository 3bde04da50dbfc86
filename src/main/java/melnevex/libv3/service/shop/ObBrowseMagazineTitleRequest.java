/*
 * Fetches the widget data of the browse-magazine page: loadDataFromNetwork pairs the shared token
 * context from ObServiceContext with the fixed widget id "0.browse.magazine", posts both through
 * getRestTemplate() to getUrl(), and maps the reply to WidgetRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

/**
 * <strong>Features</strong>	the request to get data in browse magazine title page.<br>
 */
public class ObBrowseMagazineTitleRequest extends AuthorizedRequest<WidgetRequestResult> {

    public ObBrowseMagazineTitleRequest(String baseUrl, String appCode) {
        super(WidgetRequestResult.class, baseUrl , appCode);
    }

    @Override
    public WidgetRequestResult loadDataFromNetwork() throws Exception {
        // Read when the request runs, not in the constructor.
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        postData.put("id", "0.browse.magazine");
        return getRestTemplate().postForObject(getUrl(), postData, WidgetRequestResult.class);
    }
}
