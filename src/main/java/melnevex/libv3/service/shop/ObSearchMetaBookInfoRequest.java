/*
 * Searches meta-book records by keyword. The body carries the token context fetched at load time,
 * a category code fixed to "_All", and the keyword with its start/length window, all as top-level
 * keys. It is posted to the constructed URL, and the reply is mapped to MetaBookRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObSearchMetaBookInfoRequest extends AuthorizedRequest<MetaBookRequestResult> {


    private int _start;
    private int _length;
    private String _keyword;

    /**
     * Unlike ObSearchBookInfo, this takes start before length and has no sort field, so callers
     * pass the window in reading order.
     */
    public ObSearchMetaBookInfoRequest(String apiServiceUrl, String appCode,  String keyword, int start, int length) {
        super(MetaBookRequestResult.class, apiServiceUrl, appCode);
        _start = start;
        _length = length;
        _keyword = keyword;
    }


    @Override
    public MetaBookRequestResult loadDataFromNetwork() throws Exception {

        Map<String , Object> tokenContext = ObServiceContext.getInstance().getDataTokenContext();

        Map<String, Object> requestBody = new HashMap<String,Object>();
        requestBody.put("tokenContext",tokenContext);
        requestBody.put("categoryCode","_All");
        requestBody.put("keyword",_keyword);
        requestBody.put("start",_start);
        requestBody.put("length",_length);

        MetaBookRequestResult requestResult = getRestTemplate().postForObject(getUrl(), requestBody, MetaBookRequestResult.class);
        return requestResult;
    }

}
