/*
 * Abstract base that keeps the URL passed at construction in a private field.
 */
package melnevex.lib.ookbeeme.service;

import java.net.URL;

public abstract class ServiceBase {

    private URL url;

    public ServiceBase(URL url) {
        this.url = url;
    }
}
