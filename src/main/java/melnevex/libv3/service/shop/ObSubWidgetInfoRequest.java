/*
 * Fetches one page of sub-widgets for a parent widget. It posts the shared data token context, the
 * parent id and a start/length window, and maps the JSON reply to SubWidgetRequestResult. The
 * constructor only stores values; the network call happens in loadDataFromNetwork.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObSubWidgetInfoRequest extends AuthorizedRequest<SubWidgetRequestResult> {
    private int _start;
    private int _length;
    private String _idCode;

    public ObSubWidgetInfoRequest(String url, String AppCode, String idcode, int start, int length) {
        super(SubWidgetRequestResult.class, url, AppCode);
        _start = start;
        _length = length;
        _idCode = idcode;
    }

    @Override
    public SubWidgetRequestResult loadDataFromNetwork() throws Exception {

        // The token context is read from the ObServiceContext singleton when the request is sent,
        // not when it is built, so a token refreshed in between is picked up.
        Map<String, Object> tokenContext = ObServiceContext.getInstance().getDataTokenContext();

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("tokenContext",tokenContext);
        data.put("id",_idCode);
        data.put("start", _start);
        data.put("length", _length);

        return getRestTemplate().postForObject(getUrl(), data, SubWidgetRequestResult.class);
    }
}
