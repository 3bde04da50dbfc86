/*
 * Fetches the user's profile with a GET to the given URL, using the caller's secret as the
 * version-2 token and the id as the app code, and returns the reply parsed as a ProfileResponse.
 */
package melnevex.lib.ookbeeme.service.account;

import melnevex.lib.ookbeeme.service.AuthenticatedRequest;

public class ProfileRequest extends AuthenticatedRequest {

    public ProfileRequest(String url, String authId, String authSecret) {
        super(url, ProfileResponse.class);
        setTokenVersion(2);
        setToken(authSecret);
        setAppCode(authId);
    }

    public ProfileResponse fetchProfile() throws Exception {
        return createRestTemplate().getForObject(getUrl(), ProfileResponse.class, new Object[0]);
    }

    @Override public Object loadDataFromNetwork() throws Exception {

        return fetchProfile();
    }

}
