/*
 * Holds the transaction result that Jackson reads from the response's data object: a success flag,
 * a uri and a message, with unknown keys ignored.
 */
package melnevex.libv3.service.shop.payment;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SmartPaymentTransactionInfo {

    /**
     * A response without isSuccess leaves this at false, so isSuccess reports a failure.
     */
    @JsonProperty("isSuccess")
    private  boolean _isSuccess;

    @JsonProperty("uri")
    private String _url;

    @JsonProperty("message")
    private String _message;

    public SmartPaymentTransactionInfo() {
    }

    public boolean isSuccess() {
        return _isSuccess;
    }

    public String getUri() {
        return _url;
    }

    public String getMessage() {
        return _message;
    }
}
