/*
 * Builds the request objects for the message service by joining paths and query strings onto the
 * base URL from ServiceUrl. Every request gets FileUtils.getDevaFolder() as its last constructor
 * argument. The user-scoped methods also pass the app code, token and a type value, which goes
 * into the tokenVersion slot, while getMessages and getNewMessageCount pass null, null and 0
 * there.
 */
package melnevex.lib.ookbeeme.message;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.FileUtils;
import melnevex.lib.ookbeeme.service.ServiceUrl;

public class MessageApi extends ServiceUrl {
	
	public MessageApi(String baseUrl, String token) {
		super(baseUrl, token);
	}

	public SpringAndroidSpiceRequest<MessageListResponse> getMessages(String appCode, String appleToken, String androidToken, int count, boolean autoDisplayOnly) {
		// Values are joined without URL encoding, so base B with appCode "A", tokens "x" and "y",
		// count 20 and autoDisplayOnly true gives B +
		// "app/A/messages/x,y?limit=20&autoDisplayOnly=true"; a null token appears as the text
		// "null".
		return new MessageListRequest(getUrl() + "app/" + appCode + "/messages/" + appleToken + "," + androidToken + "?limit=" + count + "&autoDisplayOnly=" + autoDisplayOnly, null, null, 0, FileUtils.getDevaFolder());
	}

	public SpringAndroidSpiceRequest<MessageListResponse> getUserMessages(String appCode, String userId, String token, String appleToken, String androidToken, int count, int type, boolean autoDisplayOnly) {
		return new MessageListRequest(getUrl() + "app/" + appCode + "/user/" + userId + "/messages/" + appleToken + "," + androidToken + "?limit=" + count  + "&autoDisplayOnly=" + autoDisplayOnly, appCode, token, type, FileUtils.getDevaFolder());
	}

	public SpringAndroidSpiceRequest<UnreadCountResponse> getNewMessageCount(String appCode, int lastId) {
		return new UnreadCountRequest(getUrl() + "app/" + appCode + "/message/" + lastId + "/newmessagecount", null, null, 0, FileUtils.getDevaFolder());
	}

	public SpringAndroidSpiceRequest<UnreadCountResponse> getUserNewMessageCount(String appCode, String userId, String token, int lastId, int type) {
		return new UnreadCountRequest(getUrl() + "app/" + appCode + "/user/" + userId + "/message/" + lastId + "/newmessagecount",  appCode, token, type, FileUtils.getDevaFolder());
	}

	public SpringAndroidSpiceRequest<MarkReadResponse> markMessageRead(String appCode, String userId, String token, int messageId, int type) {
		return new MarkReadRequest(getUrl() + "app/" + appCode + "/user/" + userId + "/message/" + messageId + "/read", appCode, token, type, FileUtils.getDevaFolder());
	}

	public SpringAndroidSpiceRequest<MarkReadResponse> markAppMessageRead(String appCode, String token, int messageId, int type) {
		// Uses the fixed segment "user/0" and "appmessage" where markMessageRead puts the user id
		// and "message".
		return new MarkReadRequest(getUrl() + "app/" + appCode + "/user/0/appmessage/" + messageId + "/read", appCode, token, type, FileUtils.getDevaFolder());
	}

	public SpringAndroidSpiceRequest<NotificationListResponse> getNotifications(String appCode, String userId, String token, String appleToken, String androidToken, int count, int type) {
		return new NotificationListRequest(getUrl() + "app/" + appCode + "/user/" + userId + "/notifications/" + appleToken + "," + androidToken + "?limit=" + count, appCode, token, type, FileUtils.getDevaFolder());
	}
}
