/*
 * Loads the top-seller magazine widget, paid or free, by posting the shared token context with one
 * of two fixed widget ids; the reply maps to WidgetRequestResult.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObTopsellerMagazineRequest extends AuthorizedRequest<WidgetRequestResult> {
    public static final int TYPE_FREE = 1;
    public static final int TYPE_PAID = 0;

    /**
     * Defaults to TYPE_PAID; the constructor replaces it with whatever id is passed, unchecked.
     */
    private int type=0;

    public ObTopsellerMagazineRequest(String url, String AppCode,int id) {
        super(WidgetRequestResult.class, url, AppCode);
        type = id;
    }

    @Override
    public WidgetRequestResult loadDataFromNetwork() throws Exception {

        Map<String, Object> tokenContext = ObServiceContext.getInstance().getDataTokenContext();

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("tokenContext", tokenContext);
        // A value of 0 picks the paid magazine list; 1 and every other value, e.g. 7, fall to the
        // free list.
        if(type==TYPE_PAID)
            data.put("id", "0.topseller_magazine_paid");
        else
            data.put("id", "0.topseller_magazine_free");

        return getRestTemplate().postForObject(getUrl(), data, WidgetRequestResult.class);
    }
}
