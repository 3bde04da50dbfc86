/*
 * Authorized request whose result is always true once the call returns without throwing.
 */
package melnevex.lib.ookbeeme.service;

import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.AuthorizedRequest;

import org.springframework.http.HttpMethod;

public class BooleanRequest extends AuthorizedRequest {

    private HttpMethod httpMethod;

    public BooleanRequest(String url, AccessToken token, HttpMethod method) {
        super(Boolean.class, url, token);
        this.httpMethod = method;
    }

    /**
     * DELETE and PUT, the latter with a null body, are the two methods sent; any other method
     * sends nothing and still returns true, while a failing call propagates its exception.
     */
    public Boolean executeAction() throws Exception {
        if (httpMethod == HttpMethod.DELETE) {
            createRestTemplate2().delete(getUrl());
        } else if (httpMethod == HttpMethod.PUT) {
            createRestTemplate2().put(getUrl(), null, new Object[0]);
        }
        return true;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return executeAction();
    }
}
