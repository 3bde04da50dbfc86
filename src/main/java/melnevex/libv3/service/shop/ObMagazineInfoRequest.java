/*
 * Fetches magazine info for several magazine codes at once, sending the shared token context and
 * the list as an array under "magazineCodes", and decoding the reply as MagazineRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObMagazineInfoRequest extends AuthorizedRequest<MagazineRequestResult> {

    private List<String> _itemCode;

    public ObMagazineInfoRequest(String baseUrl, String appCode, List<String> itemCode) {
        super(MagazineRequestResult.class, baseUrl, appCode);
        _itemCode = itemCode;
    }

    @Override
    public MagazineRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        // The list is converted only when the request runs; a null list throws
        // NullPointerException here.
        postData.put("magazineCodes", _itemCode.toArray());
        return getRestTemplate().postForObject(getUrl(), postData, MagazineRequestResult.class);
    }

}
