/*
 * Apache HttpClient request type whose getMethod reports "PATCH", so a PATCH request can carry a
 * request body.
 */
package melnevex.lib.download;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpPatch extends HttpEntityEnclosingRequestBase
{
    public HttpPatch()
    {
        super();
    }

    public HttpPatch(final String uri)
    {
        super();
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod()
    {
        return "PATCH";
    }
}
