/*
 * Access-token outcome: a success flag, the token with its type, the msisdn, an expiry, a sandbox
 * flag and a message, each read from its own JSON key and exposed only through getters.
 */
package melnevex.libv3.service.shop.payment;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartPaymentAccessTokenInfo {
    @JsonProperty("isSuccess")
    private boolean mIsSuccess;
    @JsonProperty("token")
    private String mToken;
    @JsonProperty("msisdn")
    private String mMsisdn;
    @JsonProperty("tokenType")
    private String mTokenType;
    /**
     * Kept as the raw string from the reply; nothing here parses it, and its getter is named
     * getExpireTokenTime.
     */
    @JsonProperty("expireDateTime")
    private String mExpireDateTime;
    @JsonProperty("isSandbox")
    private boolean mIsSandbox;
    @JsonProperty("message")
    private String mMessage;

    public boolean isSuccess() {
        return mIsSuccess;
    }

    public String getToken() {
        return mToken;
    }

    public String getMsisdn() {
        return mMsisdn;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public String getExpireTokenTime() {
        return mExpireDateTime;
    }

    public boolean isSandbox() {
        return mIsSandbox;
    }

    public String getMessage() {
        return mMessage;
    }
}
