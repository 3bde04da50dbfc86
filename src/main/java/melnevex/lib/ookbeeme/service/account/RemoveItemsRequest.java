/*
 * Asks the server to remove books by posting the given BookRef list as a RemovedItems array. The
 * reply is mapped into ValueResponse.
 */
package melnevex.lib.ookbeeme.service.account;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.SessionManager;

public class RemoveItemsRequest
        extends AuthenticatedRequest {
    private List<BookRef> removedItems;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return this.removeItems();
    }

    public RemoveItemsRequest(String url, String accessToken, List<BookRef> removedItems) {
        super(url, ValueResponse.class);
        this.removedItems = removedItems;
        this.setTokenVersion(2);
        // The token comes from the current session, so one must exist when the request is built.
        // The accessToken argument is set as the app code.
        this.setToken(SessionManager.getInstance().getSession().getAccount().getToken().getAccessToken());
        this.setAppCode(accessToken);
    }

    public ValueResponse removeItems() throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        // A null list throws NullPointerException here. An empty list posts an empty array.
        map.put("RemovedItems", this.removedItems.toArray(new BookRef[0]));
        return this.createRestTemplate().postForObject(this.getUrl(), map, ValueResponse.class, new Object[0]);
    }
}
