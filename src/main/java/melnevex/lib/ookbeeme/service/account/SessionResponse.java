/*
 * Reply envelope whose data is an AccessToken; unknown JSON fields are ignored.
 */
package melnevex.lib.ookbeeme.service.account;

import melnevex.lib.ookbeeme.service.ApiResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true) public class SessionResponse extends ApiResponse<AccessToken> {
}
