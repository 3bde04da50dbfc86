/*
 * Posts a book-check call to the given URL and reads the reply as a FlagResponse, using the
 * caller's secret as the version-2 token and the id as the app code.
 */
package melnevex.lib.ookbeeme.service.account;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.MiscUtils;
import melnevex.lib.ookbeeme.service.AuthenticatedRequest;

public class BookCheckRequest extends AuthenticatedRequest {

    public BookCheckRequest(String url, String authId, String authSecret) {
        super(url, FlagResponse.class);
        setToken(authSecret);
        setTokenVersion(2);
        setAppCode(authId);
    }

    public FlagResponse checkBook() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("TimeStamp", MiscUtils.getCurrentTimestamp());
        // BookId is always sent as 0, so only the timestamp differs from one call to the next.
        params.put("BookId", Integer.valueOf(0));

        return createRestTemplate().postForObject(getUrl(), params, FlagResponse.class, new Object[0]);
    }

    @Override public Object loadDataFromNetwork() throws Exception {

        return checkBook();
    }

}
