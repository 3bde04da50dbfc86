/*
 * Fetches configuration with a GET to the given URL using the supplied access token, and returns
 * the body parsed as UserInfoRequest, the same type handed to the base class.
 */
package melnevex.lib.ookbeeme.service.account;

public class ConfigRequest extends AuthorizedRequest {

    public ConfigRequest(String url, AccessToken token) {
        super(UserInfoRequest.class, url, token);
    }

    public UserInfoRequest fetchConfig() throws Exception {
        return createRestTemplate().getForObject(getUrl(), UserInfoRequest.class, new Object[0]);
    }

    @Override public Object loadDataFromNetwork() throws Exception {
        return fetchConfig();
    }

}
