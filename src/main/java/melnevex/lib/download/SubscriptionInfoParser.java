/*
 * Maps each JSON object given to parseCore into a SubscriptionInfo, passing the whole object
 * rather than a nested "d" field.
 */
package melnevex.lib.download;

import melnevex.lib.data.SubscriptionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionInfoParser extends JsonConverter {
    @Override
    protected Object parseCore(JSONObject obj) throws JSONException {
        return parseSubscription(obj);
    }

    protected SubscriptionInfo parseSubscription(JSONObject element) throws JSONException {
        return new SubscriptionInfo(element);
    }
}
