/*
 * Sends the wish check for one book or magazine issue: the type picks the key the code goes under,
 * and the reply arrives as ObIsUerWishRequestResult with one boolean per kind.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

/**
 * <strong>Features</strong>		request if user wish.<br>
 */
public class ObRequestIsUserWishInfo extends AuthorizedRequest<ObIsUerWishRequestResult> {
    private int _type;
    private String _code;

    public ObRequestIsUserWishInfo(String baseUrl, String appCode, String code,int type) {
        super(ObIsUerWishRequestResult.class, baseUrl, appCode);
        _code = code;
        _type = type;
    }

    @Override
    public ObIsUerWishRequestResult loadDataFromNetwork() throws Exception {
        // type 1 is a book, anything else a magazine issue
        String key = _type == 1 ? "bookCode" : "issueCode";
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        // For example type 1 with code C sends {"bookCode": C}, while type 2 sends {"issueCode":
        // C}.
        postData.put(key, _code);
        return getRestTemplate().postForObject(getUrl(), postData, ObIsUerWishRequestResult.class);
    }
}
