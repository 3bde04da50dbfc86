/*
 * Loads one page of the user's wished books: the constructor keeps start and length, and
 * loadDataFromNetwork posts them with the shared token context, decoding the reply as
 * GetUserWishBookInfoResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObRequestUserWishBookInfo extends AuthorizedRequest<GetUserWishBookInfoResult> {
    private int _start,_length;
    public ObRequestUserWishBookInfo(String baseUrl, String appCode,int start,int length) {
        super(GetUserWishBookInfoResult.class, baseUrl, appCode);
        _start = start;
        _length = length;
    }

    @Override
    public GetUserWishBookInfoResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        // Only the paging values vary between calls; the item kind is fixed by this class.
        postData.put("start", _start);
        postData.put("length", _length);
        return getRestTemplate().postForObject(getUrl(), postData, GetUserWishBookInfoResult.class);
    }

}
