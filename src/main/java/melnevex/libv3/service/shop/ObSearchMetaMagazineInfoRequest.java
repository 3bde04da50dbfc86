/*
 * Searches meta-magazine records by keyword. Unlike the meta-book search, it nests start, keyword
 * and length inside an optionalParams array of Key/Value maps instead of sending them as top-level
 * keys. The body also carries the token context fetched at load time and a categoryCode entry. It
 * is posted to the constructed URL, and the reply is mapped to MetaMagazineRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObSearchMetaMagazineInfoRequest extends AuthorizedRequest<MetaMagazineRequestResult> {


    private int _start;
    private int _length;
    private String _keyword;

    public ObSearchMetaMagazineInfoRequest(String apiServiceUrl, String appCode,  String keyword, int start, int length) {
        super(MetaMagazineRequestResult.class, apiServiceUrl, appCode);
        _start = start;
        _length = length;
        _keyword = keyword;
    }


    @Override
    public MetaMagazineRequestResult loadDataFromNetwork() throws Exception {

        Map<String, Object> tokenContext = ObServiceContext.getInstance().getDataTokenContext();

        // Each option is its own two-entry map, with "Key" naming the parameter and "Value"
        // holding it. For example, a start of 0 becomes {Key: "start", Value: 0}.
        Map<String, Object> start = new HashMap<String, Object>();
        start.put("Key", "start");
        start.put("Value", _start);

        Map<String, Object> keyword = new HashMap<String, Object>();
        keyword.put("Key", "keyword");
        keyword.put("Value", _keyword);

        Map<String, Object> lentght = new HashMap<String, Object>();
        lentght.put("Key", "length");
        lentght.put("Value", _length);

        // The array keeps the order start, keyword, length.
        Object[] option = {start, keyword, lentght};

        Map<String, Object> requestBody = new HashMap<String,Object>();
        requestBody.put("tokenContext", tokenContext);
        requestBody.put("optionalParams", option);
        requestBody.put("categoryCode", "");

        MetaMagazineRequestResult requestResult = getRestTemplate().postForObject(getUrl(), requestBody, MetaMagazineRequestResult.class);
        return requestResult;
    }

}
