/*
 * Maps each JSON object given to parseCore into a UserSubscriptionInfo built from the whole
 * object. UserSubscriptionLoader uses its list converter to read the cached subscription list.
 */
package melnevex.lib.download;

import melnevex.lib.data.UserSubscriptionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSubscriptionInfoParser extends JsonConverter {
    @Override
    protected Object parseCore(JSONObject obj) throws JSONException {
        return parseUserSubscription(obj);
    }

    protected UserSubscriptionInfo parseUserSubscription(
            JSONObject element) throws JSONException {
        return new UserSubscriptionInfo(element);
    }

}
