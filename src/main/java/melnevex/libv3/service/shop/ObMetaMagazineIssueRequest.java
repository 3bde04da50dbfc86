/*
 * Loads a page of issues for one magazine: loadDataFromNetwork posts the magazine code, start and
 * length together with the shared token context and the constant magazine type TYPE_SHOP, and
 * returns the reply as MetaMagazineIssueRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObMetaMagazineIssueRequest extends AuthorizedRequest<MetaMagazineIssueRequestResult> {

    private int _start,_length;
    private String _itemCode;
    public static final int TYPE_SHOP = 2;

    public ObMetaMagazineIssueRequest(String baseUrl, String appCode, String itemCode, int start , int length) {
        super(MetaMagazineIssueRequestResult.class,baseUrl,appCode);
        _start = start;
        _length = length;
        _itemCode = itemCode;
    }

    @Override
    public MetaMagazineIssueRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext",mapCache);
        // Always 2, taken from TYPE_SHOP; the constructor offers no way to ask for another
        // magazine type.
        postData.put("magazineType",TYPE_SHOP);
        postData.put("magazineCode",_itemCode);
        postData.put("start", _start);
        postData.put("length", _length);
        return getRestTemplate().postForObject(getUrl(), postData, MetaMagazineIssueRequestResult.class);
    }
}
