/*
 * Fetches the rating of one book or magazine, sending only the token context and a prefixed
 * itemId, and posting through getCustomHeaderRest() rather than getRestTemplate().
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObItemRatingRequest extends AuthorizedRequest<ItemRatingRequestResult> {

    private int type;
    private String _itemCode;

    public ObItemRatingRequest(String baseUrl, String appCode, int type, String itemCode) {
        super(ItemRatingRequestResult.class, baseUrl, appCode );
        this.type = type;
        _itemCode = itemCode;
    }

    @Override
    public ItemRatingRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        // The test is the reverse of the chat and review requests: only type 1 gives a book id, so
        // type 0 or 3 yields "magazinecode_" plus the code.
        if( type == 1)
            postData.put("itemId", "bookcode_" + _itemCode );
        else
            postData.put("itemId", "magazinecode_" + _itemCode );
        return getCustomHeaderRest().postForObject(getUrl(), postData, ItemRatingRequestResult.class);
    }
}
