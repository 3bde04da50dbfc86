/*
 * Fetches a URL with one GET and returns the body as a plain Object, built by whatever converters
 * the rest template has for that type. The retry policy set in the constructor turns retries off,
 * so one failure ends the request.
 */
package melnevex.lib.ookbeeme.service;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.retry.RetryPolicy;

public class RawObjectRequest extends SpringAndroidSpiceRequest<Object> {
    private String url;

    public RawObjectRequest(String url) {
        super(Object.class);
        this.url = url;
        setRetryPolicy(new RetryPolicy() {


            @Override
            public int getRetryCount() {
                return 0;
            }

            @Override
            public long getDelayBeforeRetry() {
                return 0;
            }

            @Override
            public void retry(SpiceException error) {

            }
        });
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        // No URI variables are passed, so the URL must contain no {placeholders} for the template
        // to expand.
        return getRestTemplate().getForObject(url, Object.class, new Object[0]);
    }


}
