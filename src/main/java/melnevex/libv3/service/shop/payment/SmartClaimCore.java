/*
 * Top-level claim reply; "data" is read into SmartClaimInfo and returned by getResult, or null if
 * it is absent.
 */
package melnevex.libv3.service.shop.payment;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartClaimCore {
    //----- MEMBER VARIABLES --------------------------------------
    @JsonProperty("apiVersion")
    private String _apiVersion;

    @JsonProperty("data")
    private SmartClaimInfo _result;

    public SmartClaimInfo getResult() {
        return _result;
    }
}
