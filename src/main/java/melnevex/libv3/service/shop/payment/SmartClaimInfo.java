/*
 * Claim outcome with success and sandbox flags and a message; both flags read false when their
 * keys are missing, and nothing here can change them after parsing.
 */
package melnevex.libv3.service.shop.payment;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartClaimInfo {
    @JsonProperty("isSuccess")
    private boolean mIsSuccess;
    @JsonProperty("isSandbox")
    private boolean mIsSandbox;
    @JsonProperty("message")
    private String mMessage;

    public boolean isSuccess() {
        return mIsSuccess;
    }

    public boolean isSandbox() {
        return mIsSandbox;
    }

    public String getMessage() {
        return mMessage;
    }
}
