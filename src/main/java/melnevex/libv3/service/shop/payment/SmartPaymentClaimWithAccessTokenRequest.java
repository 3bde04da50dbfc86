/*
 * Posts a payment claim to the given URL using the server token held by the authorized base
 * request. The JSON body carries the total price and one entry per pay item, and the reply is read
 * as a SmartClaimCore.
 */
package melnevex.libv3.service.shop.payment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.data.PayItemInfo;
import melnevex.libv3.AuthorizedRequest;

public class SmartPaymentClaimWithAccessTokenRequest extends AuthorizedRequest<SmartClaimCore> {

    private double _amount;
    private List<PayItemInfo> _listpayItem = null;

    public SmartPaymentClaimWithAccessTokenRequest(String url, String serverToken, double amount, List<PayItemInfo> listPayItem) {
        super(SmartClaimCore.class, url, serverToken);

        _amount = amount;
        _listpayItem = listPayItem;
    }

    @Override
    public SmartClaimCore loadDataFromNetwork() throws Exception {
        // The item list must not be null, or the loop throws. An empty list sends an empty items
        // array alongside the price.
        Map map = new HashMap();
        map.put("price", _amount);

        List itemList = new ArrayList();
        for(PayItemInfo item :  _listpayItem) {
            itemList.add(makeItem(item));
        }

        map.put("items", itemList.toArray());

        return this.getRestTemplate().postForObject(this.getUrl(), map, SmartClaimCore.class, new Object[0]);
    }

    /**
     * Each item becomes a map with the keys purchaseCode, issueCount and productType, the same
     * shape the transaction request sends.
     */
    private Map<String, Object> makeItem(PayItemInfo payItemInfo) {
        Map map = new HashMap();
        map.put("purchaseCode", payItemInfo.getCode());
        map.put("issueCount", payItemInfo.getIssueCount());
        map.put("productType", payItemInfo.getProductType());

        return map;
    }
}
