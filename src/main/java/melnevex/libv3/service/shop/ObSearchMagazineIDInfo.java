/*
 * Asks the widget endpoint for one fixed id. The body holds the token context, read when the
 * request runs, and the literal id below. It is posted to the constructed URL, and the reply is
 * mapped to WidgetRequestResult. It has the same shape as the book-id request, with only the id
 * differing.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObSearchMagazineIDInfo extends AuthorizedRequest<WidgetRequestResult> {

    public ObSearchMagazineIDInfo(String apiServiceUrl, String appCode ) {
        super(WidgetRequestResult.class, apiServiceUrl, appCode);

    }

    @Override
    public WidgetRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> tokenContext = ObServiceContext.getInstance().getDataTokenContext();

        Map<String, Object> requestBody = new HashMap<String,Object>();
        requestBody.put("tokenContext",tokenContext);
        requestBody.put("id","0.search_magazine");


        WidgetRequestResult requestResult = getRestTemplate().postForObject(getUrl(), requestBody, WidgetRequestResult.class);
        return requestResult;

    }


}
