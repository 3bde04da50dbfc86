/*
 * Asks which kinds of items the user follows, limited to the kinds listed as byte codes. It posts
 * the shared token context, a null "optionalParams" entry and the code array, and maps the reply
 * to GetUserFollowRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObserviceGetUserFollowInfo extends AuthorizedRequest<GetUserFollowRequestResult> {

    /**
     * Text names of the four follow kinds; this request does not send them, only the byte codes
     * below.
     */
    public static final String StrBookCategory = "BookCategory";
    public static final String StrMagazineCategory = "MagazineCategory";
    public static final String StrAuthor = "Author";
    public static final String StrPublisher = "Publisher";

    /**
     * Codes callers put in the type list, e.g. a list [1, 3] asks for BookCategory and Author
     * entries.
     */
    public  static final byte BookCategory     = 1;
    public static final byte MagazineCategory = 2;
    public static final byte Author = 3;
    public static final byte Publisher = 4;




    private List<Byte> _type;
    public ObserviceGetUserFollowInfo(String url,String AppCode,List<Byte> type){
        super(GetUserFollowRequestResult.class,url,AppCode);
        _type= type;
    }

    @Override
    public GetUserFollowRequestResult loadDataFromNetwork() throws Exception {

        Map<String, Object> tokenContext = ObServiceContext.getInstance().getDataTokenContext();

        Map<String,Object> data = new HashMap<String,Object>();
        data.put("tokenContext",tokenContext);
        // HashMap accepts null values, so the key is present in the body with a null value rather
        // than omitted.
        data.put("optionalParams",null);
        // toArray() yields an Object[] of Byte values; a null list passed to the constructor
        // throws NullPointerException here.
        data.put("type", _type.toArray());

        return getRestTemplate().postForObject(getUrl(),data,GetUserFollowRequestResult.class);
    }
}
