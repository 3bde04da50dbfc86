package melnevex.lib.ookbeeme.service.account;

import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

import melnevex.lib.ookbeeme.service.EtagCachedRequest;

/**
 * Request to the account ("Me") API on behalf of a signed-in user: the app headers of
 * EtagCachedRequest plus Authorization: Token token="<access token>".
 */
public abstract class AuthorizedRequest<T> extends EtagCachedRequest<T> {

    private final AccessToken token;
    private int tokenVersion;

    /**
     * The result class comes first, then the URL and the token.
     */
    public AuthorizedRequest(Class<T> clazz, String url, AccessToken token) {
        super(url, clazz);
        this.token = token;
    }

    protected String getUrl() {
        return getCacheKey();
    }

    /**
     * The same template as createRestTemplate, whose calls also send TokenVersion: 2.
     */
    protected RestTemplate createRestTemplate2() {
        tokenVersion = 2;
        return createRestTemplate();
    }

    @Override
    protected void addAppHeaders(HttpHeaders headers) {
        super.addAppHeaders(headers);
        if (token != null) {
            headers.set("Authorization", "Token token=\"" + token.getAccessToken() + "\"");
        }
        if (tokenVersion > 0) {
            headers.set("TokenVersion", "" + tokenVersion);
        }
    }
}
