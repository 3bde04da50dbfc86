package melnevex.lib.ookbeeme.service.account;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * The user info reply, {"data": UserInfo}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfoRequest extends ApiResponse<UserInfo> {
}
