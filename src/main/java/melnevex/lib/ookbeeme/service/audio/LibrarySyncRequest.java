/*
 * Posts the client's library changes to the sync endpoint and reads back a ValueResponse. The
 * constructor copies the access token from SessionManager's current session and fixes token
 * version 2. fetchResult then wraps the items in a map under the key Items.
 */
package melnevex.lib.ookbeeme.service.audio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.ValueResponse;

public class LibrarySyncRequest extends AuthenticatedRequest {

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return fetchResult();
	}

	private List<SyncItem> items;

	public LibrarySyncRequest(String url, String appCode, List<SyncItem> items) {
		super(url, ValueResponse.class);
		this.items = items;
		setTokenVersion(2);
		setToken(SessionManager.getInstance().getSession().getAccount().getToken().getAccessToken());
		// extra info for the request
		setAppCode(appCode);
	}

	public ValueResponse fetchResult() throws Exception {

		Map<String, Object> map = new HashMap<String, Object>();
		// The items go as an array under the key Items, and each element carries SyncItem's
		// IsRemove, TimeStamp and AudioId names. An empty list sends an empty array.
		map.put("Items", items.toArray(new SyncItem[0]));

		ValueResponse result = createRestTemplate().postForObject(getUrl(), map, ValueResponse.class, new Object[0]);
		return result;
	}
}
