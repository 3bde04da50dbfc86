/*
 * Posts an authorize code and a transaction id as a two-key JSON body to the given URL and maps
 * the reply into SmartPaymentAccessTokenCore.
 */
package melnevex.libv3.service.shop.payment;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class SmartPaymentAccessTokenRequest extends AuthorizedRequest<SmartPaymentAccessTokenCore> {
    private String mAuthorize;
    private String mTransaction;

    /**
     * Both values are stored as given and sent unchanged; a null value goes into the body map as
     * null.
     */
    public SmartPaymentAccessTokenRequest(String url, String appCode, String authorize, String transaction) {
        super(SmartPaymentAccessTokenCore.class, url, appCode);
        mAuthorize = authorize;
        mTransaction = transaction;
    }

    @Override
    public SmartPaymentAccessTokenCore loadDataFromNetwork() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("authorizeCode", mAuthorize);
        params.put("transactionId", mTransaction);
        return getRestTemplate().postForObject(getUrl(), params, SmartPaymentAccessTokenCore.class);
    }
}
