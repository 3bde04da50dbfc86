/*
 * Reply envelope from token calls, whose data is an AccessToken.
 */
package melnevex.lib.ookbeeme.service.account;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class TokenResponse extends ApiResponse<AccessToken> {
}
