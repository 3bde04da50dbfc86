package melnevex.lib.ookbeeme.service;

import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.AuthorizedRequest;

import org.c.c.f;

public class BooleanRequest extends AuthorizedRequest {

    private f httpMethod;

    public BooleanRequest(String url, AccessToken token, f method) {
        super(Boolean.class, url, token);
        this.httpMethod = method;
    }

    /**
     * Returns true whenever the call does not throw. Methods other than DELETE and PUT send
     * nothing and still return true.
     */
    public Boolean executeAction() throws Exception {
        if (httpMethod == f.DELETE) {
            createRestTemplate2().a(getUrl());
        } else if (httpMethod == f.PUT) {
            createRestTemplate2().a(getUrl(), (Object) null, new Object[0]);
        }
        return true;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return executeAction();
    }
}
