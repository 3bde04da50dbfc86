/*
 * Requests a page of promotion entries by posting the shared token context, a sort id and a
 * start/length window, returning GetPromotionRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObserviceGetPromotionInfo extends AuthorizedRequest<GetPromotionRequestResult>{
    private  int _start;
    private  int _length;
    private  String _id;

    /**
     * The _sortid argument is kept in _id and sent as "sortId". start and length pass through
     * unchecked, so zero or negative values reach the server as given.
     */
    public ObserviceGetPromotionInfo(String url, String AppCode ,String _sortid ,int start ,int length){
        super(GetPromotionRequestResult.class, url, AppCode);
        _id = _sortid ;
        _start = start ;
        _length = length ;

    }

    @Override
    public GetPromotionRequestResult loadDataFromNetwork() throws Exception {

        Map<String, Object> tokenContext = ObServiceContext.getInstance().getDataTokenContext();

        Map<String,Object> data = new HashMap<String,Object>();
        data.put("tokenContext",tokenContext);
        data.put("sortId",_id);
        data.put("start",_start);
        data.put("length",_length);

        return getRestTemplate().postForObject(getUrl(),data,GetPromotionRequestResult.class);
    }
}
