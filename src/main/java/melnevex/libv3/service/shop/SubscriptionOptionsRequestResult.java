/*
 * Reads the list under "GetSubscriptionOptionsResult" and returns it unchanged from getResult; any
 * other top-level key is ignored.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

//-------------------------------------------------------------------------------------------------
//| class : SubscriptionOptionsRequestResult
//|
//------------------------------------------------------------------------------------------------
//
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionOptionsRequestResult extends ResultHolder<List<AutoSubscriptionsInfo>> {
    @Override
    public List<AutoSubscriptionsInfo> getResult() {
        return _result;
    }

    /**
     * Starts as an empty list, so when the key is missing getResult returns an empty list rather
     * than null.
     */
    @JsonProperty("GetSubscriptionOptionsResult")
    private List<AutoSubscriptionsInfo> _result = new ArrayList<>();;
}
