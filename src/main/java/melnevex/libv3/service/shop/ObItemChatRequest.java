/*
 * Loads a page of chat entries for one book or magazine: the constructor keeps the code, paging
 * values and type, and loadDataFromNetwork builds the itemId by prefixing the code according to
 * type, then posts it with start, length and the token context.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObItemChatRequest extends AuthorizedRequest<ItemChatRequestResult> {

    private int _start,_length,_type;
    private String _itemCode,_appCode;

    public ObItemChatRequest(String baseUrl, String appCode,String itemCode,int start,int length,int type) {
        super(ItemChatRequestResult.class, baseUrl, appCode );
        _start = start;
        _length = length;
        _itemCode = itemCode;
        _type = type;
        _appCode = appCode;
    }

    @Override
    public ItemChatRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        // Type 2 with code ABC gives "magazinecode_ABC"; any other type, even 0, gives
        // "bookcode_ABC".
        if( _type == 2)
            postData.put("itemId", "magazinecode_" + _itemCode);
        else
           postData.put("itemId", "bookcode_" + _itemCode);
        postData.put("length", _length);
        postData.put("start", _start);
        return getRestTemplate().postForObject(getUrl(), postData, ItemChatRequestResult.class);
    }
}
