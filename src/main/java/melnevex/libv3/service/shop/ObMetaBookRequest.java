/*
 * Searches books for one code: the constructor keeps the code and paging values, and
 * loadDataFromNetwork sends the code as "keyword" with the fixed category TYPE_CATEGORYCODE,
 * start, length and the shared token context, decoding the reply as MetaBookRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObMetaBookRequest extends AuthorizedRequest<MetaBookRequestResult> {

    public static final String  TYPE_CATEGORYCODE = "_All";
    private String _itemCode;
    private int _start,_length;


    public ObMetaBookRequest( String baseUrl, String appCode, String itemCode,int start ,int length) {
        super(MetaBookRequestResult.class, baseUrl, appCode);
        _start = start;
        _length = length;
        _itemCode = itemCode;
    }

    @Override
    public MetaBookRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        // Every call uses the same category; callers cannot narrow it through this class.
        postData.put("categoryCode",TYPE_CATEGORYCODE);
        postData.put("keyword",_itemCode);
        postData.put("start", _start);
        postData.put("length", _length);
        return getRestTemplate().postForObject(getUrl(), postData, MetaBookRequestResult.class);
    }
}
