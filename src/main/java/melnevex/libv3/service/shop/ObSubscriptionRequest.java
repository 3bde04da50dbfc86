/*
 * Asks for the subscription options of one magazine by posting the shared token context with its
 * code, and maps the reply to SubscriptionOptionsRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObSubscriptionRequest extends AuthorizedRequest<SubscriptionOptionsRequestResult>{
    private String _itemCode;

    public ObSubscriptionRequest(String url, String AppCode,String itemCode){
        super(SubscriptionOptionsRequestResult.class, url, AppCode);
        _itemCode = itemCode;
    }

    @Override
    public SubscriptionOptionsRequestResult loadDataFromNetwork() throws Exception {

        Map<String, Object> tokenContext = ObServiceContext.getInstance().getDataTokenContext();

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("tokenContext",tokenContext);
        // The stored item code always travels under the key "magazineCode", so callers must pass a
        // magazine code here.
        data.put("magazineCode", _itemCode);

        return getRestTemplate().postForObject(getUrl(), data, SubscriptionOptionsRequestResult.class);
    }
}
