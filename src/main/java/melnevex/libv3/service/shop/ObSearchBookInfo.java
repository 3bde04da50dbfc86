/*
 * Sends a paged keyword search to the URL given at construction. loadDataFromNetwork puts the
 * token context, read at run time, and the four stored search fields into one JSON map. It posts
 * that map through the inherited RestTemplate and maps the reply to SearchBookInfoResult. The
 * fields are set only in the constructor, so each new page or keyword needs a new instance.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObSearchBookInfo extends AuthorizedRequest<SearchBookInfoResult> {

    private String keyword;
    private String sortId;
    private int length;
    private int start;

    /**
     * Takes length before start. ObServiceContext.requestSearchBookInfo receives start first and
     * reorders the two when it calls this constructor.
     */
    public ObSearchBookInfo(String apiServiceUrl, String appCode , String keyword, String sortId, int length, int start) {
        super(SearchBookInfoResult.class,apiServiceUrl, appCode);
        this.length = length;
        this.start = start;
        this.keyword = keyword;
        this.sortId = sortId;

    }

    @Override
    public SearchBookInfoResult loadDataFromNetwork() throws Exception {
        Map<String , Object> tokenContext = ObServiceContext.getInstance().getDataTokenContext();

        Map<String, Object> requestBody = new HashMap<String,Object>();
        requestBody.put("tokenContext",tokenContext);
        requestBody.put("sortId",this.sortId);
        requestBody.put("start",this.start);
        requestBody.put("length",this.length);
        requestBody.put("keyword",this.keyword);

        SearchBookInfoResult requestResult = getRestTemplate().postForObject(getUrl(), requestBody, SearchBookInfoResult.class);
        return requestResult;

    }


}
