/*
 * Posts a JSON body with the current token context and a fixed widget id to the URL given at
 * construction, and returns the reply as a WidgetRequestResult. Only the URL and app code can vary
 * between instances.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObSearchBookIDInfo extends AuthorizedRequest<WidgetRequestResult> {

    public ObSearchBookIDInfo(String apiServiceUrl, String appCode ) {
        super(WidgetRequestResult.class, apiServiceUrl, appCode);

    }

    @Override
    public WidgetRequestResult loadDataFromNetwork() throws Exception {
        // The token context is fetched when the request runs, not when it is built, so it reflects
        // the session at execution time.
        Map<String , Object> tokenContext = ObServiceContext.getInstance().getDataTokenContext();

        Map<String, Object> requestBody = new HashMap<String,Object>();
        requestBody.put("tokenContext",tokenContext);
        requestBody.put("id","0.search_book");

        WidgetRequestResult requestResult = getRestTemplate().postForObject(getUrl(), requestBody, WidgetRequestResult.class);
        return requestResult;

    }


}
