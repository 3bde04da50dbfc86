/*
 * Apache HttpClient request that reports method DELETE yet, being entity-enclosing, can carry a
 * body; the String constructor parses its URI with URI.create.
 */
package melnevex.lib.ookbeeme.service;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

    public HttpDeleteWithBody() {
        super();
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }

    public HttpDeleteWithBody(final String uri) {
        super();
        setURI(URI.create(uri));
    }
}
