/*
 * Loads a page of reviews for one book or magazine: the stored type picks the prefix of itemId,
 * and start and length go along with the shared token context in the POST body, decoded as
 * ItemReviewRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObItemReviewRequest extends AuthorizedRequest<ItemReviewRequestResult> {

    private int _start,_length,_type;
    private String _itemCode;

    public ObItemReviewRequest(String baseUrl, String appCode,String itemCode,int start,int length,int type) {
        super(ItemReviewRequestResult.class, baseUrl, appCode);
        _start = start;
        _length = length;
        _itemCode = itemCode;
        _type = type;
    }

    @Override
    public ItemReviewRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        // Only type 2 selects a magazine; every other value, including 1 and 0, builds "bookcode_"
        // plus the code, e.g. "bookcode_ABC".
        if(_type == 2)
            postData.put("itemId", "magazinecode_" + _itemCode);
        else
            postData.put("itemId", "bookcode_" + _itemCode);
        postData.put("start", _start);
        postData.put("length", _length);
        return getRestTemplate().postForObject(getUrl(), postData, ItemReviewRequestResult.class);
    }

}
