/*
 * Top-level access-token reply whose "data" object becomes a SmartPaymentAccessTokenInfo;
 * getResult returns null if "data" is missing.
 */
package melnevex.libv3.service.shop.payment;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartPaymentAccessTokenCore {
    //----- MEMBER VARIABLES --------------------------------------
    @JsonProperty("apiVersion")
    private String _apiVersion;

    @JsonProperty("data")
    private SmartPaymentAccessTokenInfo _result;

    public SmartPaymentAccessTokenInfo getResult() {
        return _result;
    }
}
