/*
 * Jackson response envelope for a payment transaction. The "data" object is read into
 * SmartPaymentTransactionInfo and exposed by getResult, and any JSON keys other than apiVersion
 * and data are ignored.
 */
package melnevex.libv3.service.shop.payment;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SmartPaymentTransactionCore {

    @JsonProperty("apiVersion")
    private String _apiVersion;

    @JsonProperty("data")
    private SmartPaymentTransactionInfo _result;

    public SmartPaymentTransactionCore() {

    }

    public SmartPaymentTransactionInfo getResult() {
        return _result;
    }
}
