/*
 * Starts a payment transaction by posting the price, the items being bought and a redirect URL to
 * the given endpoint, and reads the reply as SmartPaymentTransactionCore. The two constructors
 * fill different fields: one takes a list of PayItemInfo, the other a single item's code, issue
 * count and product type. loadDataFromNetwork picks the item source by checking whether the list
 * is null.
 */
package melnevex.libv3.service.shop.payment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.data.PayItemInfo;
import melnevex.libv3.AuthorizedRequest;

public class SmartPaymentTransactionRequest extends AuthorizedRequest<SmartPaymentTransactionCore> {

    /**
     * Set only by the single-item constructor, and read only when no list is given.
     */
    private String _code;
    private int _issueCount;
    private String _productType;
    private double _amount;
    private String _callbackUrl;

    private List<PayItemInfo> _listpayItem = null;

    public SmartPaymentTransactionRequest(String url, String serverToken, double amount, String callbackUrl, List<PayItemInfo> listPayItem) {
        super(SmartPaymentTransactionCore.class, url,  serverToken);

        _amount = amount;
        _callbackUrl = callbackUrl;
        _listpayItem = listPayItem;
    }

    public SmartPaymentTransactionRequest(String url, String serverToken,  String code, int issueCount, String productType, double amount, String callbackUrl) {
        super(SmartPaymentTransactionCore.class, url,  serverToken);

        _code = code;
        _issueCount = issueCount;
        _productType = productType;
        _amount = amount;
        _callbackUrl = callbackUrl;

    }

    @Override
    public SmartPaymentTransactionCore loadDataFromNetwork() throws Exception {
        Map map = new HashMap();
        map.put("price", _amount);

        // Single-item constructor builds the item from its own fields
        if(_listpayItem== null) {
            // A null list passed to the list constructor also lands here, which sends one item
            // with a null code and product type and an issue count of 0.
            List itemList = new ArrayList();
            itemList.add(makeItem());
            map.put("items", itemList.toArray());
        } else {
            List itemList = new ArrayList();
            for(PayItemInfo item :  _listpayItem) {
                itemList.add(makeItem(item));
            }

            map.put("items", itemList.toArray());
        }

        // Both paths send the callback URL as redirectUrl, and a null callback is still put into
        // the map.
        map.put("redirectUrl", _callbackUrl);

        // For example, the body is {price: 9.99, items: [{purchaseCode, issueCount, productType}],
        // redirectUrl: ...}, with the items list converted to an array first.
        return getRestTemplate().postForObject(getUrl(), map, SmartPaymentTransactionCore.class, new Object[0]);
    }

    private Map<String, Object> makeItem() {
        Map map = new HashMap();
        map.put("purchaseCode", _code);
        map.put("issueCount", _issueCount);
        map.put("productType", _productType);

        return map;
    }

    private Map<String, Object> makeItem(PayItemInfo payItemInfo) {
        Map map = new HashMap();
        map.put("purchaseCode", payItemInfo.getCode());
        map.put("issueCount", payItemInfo.getIssueCount());
        map.put("productType", payItemInfo.getProductType());

        return map;
    }
}
