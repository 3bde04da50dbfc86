package melnevex.lib.ookbeeme.service.account;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * The nonce reply, {"data":{"nonce":"..."}}. The nonce goes into the login password hash.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NonceResponse extends ApiResponse<NonceResponse.Nonce> {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Nonce {
        @JsonProperty("nonce")
        private String nonce;

        public String getNonce() {
            return nonce;
        }
    }
}
