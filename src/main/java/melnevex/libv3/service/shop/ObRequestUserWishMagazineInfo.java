/*
 * Loads one page of the user's wished magazines, mirroring the book version: start and length from
 * the constructor go with the shared token context to getUrl(), and the reply is decoded as
 * GetUserWishMagazineInfoResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObRequestUserWishMagazineInfo extends AuthorizedRequest<GetUserWishMagazineInfoResult> {

    private int _start,_length;
    public ObRequestUserWishMagazineInfo(String baseUrl, String appCode,int start,int length) {
        super(GetUserWishMagazineInfoResult.class, baseUrl, appCode);
        _start = start;
        _length = length;
    }

    @Override
    public GetUserWishMagazineInfoResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        // Sent as given; the class does not check for negative or zero values.
        postData.put("start", _start);
        postData.put("length", _length);
        return getRestTemplate().postForObject(getUrl(), postData, GetUserWishMagazineInfoResult.class);
    }
}
