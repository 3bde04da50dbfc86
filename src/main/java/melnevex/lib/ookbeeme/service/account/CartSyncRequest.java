/*
 * Sends a list of CartItem changes to the server in one POST and reads the reply as a
 * ValueResponse whose result holds a boolean flag. The access token is copied from the current
 * session when the request is constructed, not when it is sent.
 */
package melnevex.lib.ookbeeme.service.account;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.SessionManager;

public class CartSyncRequest extends AuthenticatedRequest {

    private List<CartItem> items;

    public CartSyncRequest(String url, String appCode, List<CartItem> items) {
        super(url, ValueResponse.class);

        this.items = items;

        setTokenVersion(2);
        setToken(SessionManager.getInstance()
                .getSession()
                .getAccount()
                .getToken()
                .getAccessToken());

        setAppCode(appCode);
    }

    public ValueResponse syncCart() throws Exception {
        Map params = new HashMap<>();
        // items must not be null, since toArray is called on it; an empty list sends an empty
        // Items array.
        params.put("Items", items.toArray(new CartItem[0]));

        return createRestTemplate().postForObject(getUrl(), params, ValueResponse.class, new Object[0]);
    }

    @Override public Object loadDataFromNetwork() throws Exception {

        return syncCart();
    }

}
