/*
 * Top-level payment reply; the object under "data" becomes the PaymentResultInfo returned by
 * getResult, or null when "data" is absent.
 */
package melnevex.libv3.service.shop.payment;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentResultCore {
    //----- MEMBER VARIABLES --------------------------------------
    @JsonProperty("apiVersion")
    private String _apiVersion;

    @JsonProperty("data")
    private PaymentResultInfo _result;

    public PaymentResultInfo getResult(){
        return _result;
    }
}
