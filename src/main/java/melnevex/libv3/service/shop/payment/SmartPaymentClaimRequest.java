/*
 * Posts a token and a transaction id to a claim URL and maps the reply into SmartClaimCore.
 */
package melnevex.libv3.service.shop.payment;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class SmartPaymentClaimRequest extends AuthorizedRequest<SmartClaimCore> {
    private String mTransaction;
    private String mToken;

    /**
     * Takes the token before the transaction id, the order in which
     * ObServicePaymentContext.requestSmartClaim passes them; swapping the arguments would send
     * each value under the other's key.
     */
    public SmartPaymentClaimRequest(String url, String appCode, String token, String transaction) {
        super(SmartClaimCore.class, url, appCode);
        mToken = token;
        mTransaction = transaction;
    }

    @Override
    public SmartClaimCore loadDataFromNetwork() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("token", mToken);
        params.put("transactionId", mTransaction);
        return getRestTemplate().postForObject(getUrl(), params, SmartClaimCore.class);
    }
}
