/*
 * Fetches magazine-issue data for a list of issue codes: loadDataFromNetwork copies the list into
 * an array under "magazineIssueCodes", adds the shared token context and posts the map, returning
 * MagazineIssueRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObMagazineIssueRequest extends AuthorizedRequest<MagazineIssueRequestResult> {

    private List<String> _itemCode;

    public ObMagazineIssueRequest(String baseUrl, String appCode, List<String> itemCode) {
        super(MagazineIssueRequestResult.class, baseUrl, appCode);
        _itemCode = itemCode;
    }

    @Override
    public MagazineIssueRequestResult loadDataFromNetwork() throws Exception {
        Map<String , Object> mapCache = ObServiceContext.getInstance().getDataTokenContext();
        Map<String , Object> postData = new HashMap<>();
        postData.put("tokenContext", mapCache);
        // toArray keeps the list order; an empty list sends an empty array rather than skipping
        // the call.
        postData.put("magazineIssueCodes", _itemCode.toArray());
        return getRestTemplate().postForObject(getUrl(), postData, MagazineIssueRequestResult.class);
    }
}
