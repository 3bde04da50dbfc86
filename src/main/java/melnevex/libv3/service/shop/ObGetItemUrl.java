/*
 * Asks the server for the URL of one book or magazine: the constructor stores the numeric type and
 * code, and loadDataFromNetwork turns the type into a text label and posts it with the code and
 * token context, returning ObItemUrlCore.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

/**
 * <strong>Features</strong> get item url<br>
 */
public class ObGetItemUrl extends AuthorizedRequest<ObItemUrlCore> {

    private int _itemType;
    private String _itemCode;

    public ObGetItemUrl(String baseUrl, String appCode, int itemType, String itemCode) {
        super(ObItemUrlCore.class, baseUrl, appCode);
        _itemType = itemType;
        _itemCode = itemCode;
    }

    @Override
    public ObItemUrlCore loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        // type 2 is a magazine, anything else a book
        if( _itemType == 2)
            postData.put("itemType","Magazine");
        else
            postData.put("itemType","Book");
        // For example type 2 with code C sends itemType "Magazine"; types 0, 1 or 3 all send
        // "Book".
        postData.put("itemCode",_itemCode);
        return getRestTemplate().postForObject(getUrl(), postData, ObItemUrlCore.class);
    }
}
