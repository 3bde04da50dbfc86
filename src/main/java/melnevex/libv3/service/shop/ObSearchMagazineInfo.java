/*
 * Runs a paged keyword search for magazines. At run time loadDataFromNetwork combines the live
 * token context with the keyword, sort id, start and length stored by the constructor into one
 * JSON map. It posts the map to the constructed URL and returns the reply mapped to
 * SearchMagazineInfoResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObSearchMagazineInfo extends AuthorizedRequest<SearchMagazineInfoResult> {

    private String keyword;
    private String sortId;
    private int length;
    private int start;

    /**
     * Takes length before start, like the book search. The factory in ObServiceContext receives
     * start first and swaps the two when it calls this.
     */
    public ObSearchMagazineInfo(String apiServiceUrl, String appCode , String keyword, String sortId, int length, int start) {
        super(SearchMagazineInfoResult.class,apiServiceUrl, appCode);
        this.length = length;
        this.start = start;
        this.keyword = keyword;
        this.sortId = sortId;
    }

    @Override
    public SearchMagazineInfoResult loadDataFromNetwork() throws Exception {

        // Read here rather than in the constructor, so a request built while logged out but run
        // after login carries the user's token.
        Map<String , Object> tokenContext = ObServiceContext.getInstance().getDataTokenContext();

        Map<String, Object> requestBody = new HashMap<String,Object>();
        requestBody.put("tokenContext",tokenContext);
        requestBody.put("sortId",this.sortId);
        requestBody.put("start",this.start);
        requestBody.put("length",this.length);
        requestBody.put("keyword",this.keyword);


        SearchMagazineInfoResult requestResult = getRestTemplate().postForObject(getUrl(), requestBody, SearchMagazineInfoResult.class);
        return requestResult;
    }
}
