/*
 * Runs spice requests whose network step throws a given exception and captures the ServiceError
 * the RequestListener receives. Three mappings are checked: a client error with a JSON error body
 * yields that body's code and message, a 503 server error keeps 503, and any other exception
 * becomes 991.
 */
package melnevex.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;


import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ServiceError;

/** A failed call reaches the screen as a ServiceError: the server's error body, 503, or 991. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceErrorTest {

    private ApiSpiceService service;

    @Before
    public void start() {
        service = ServiceHost.startSpice();
    }

    @After
    public void stop() {
        service.shouldStop();
    }

    /**
     * Runs one request and waits; the check that exactly one error arrived fails the test if the
     * listener is never called or is called twice.
     */
    private ServiceError failWith(final RuntimeException failure) throws Exception {
        final List<ServiceError> errors = new ArrayList<ServiceError>();
        service.execute(new SpringAndroidSpiceRequest<String>(String.class) {
            {
                setRetryPolicy(null); // as the app's requests: no retries
            }

            @Override
            public String loadDataFromNetwork() {
                // The exception is thrown from the request's network step, so it takes the
                // service's error path as a real failed call would.
                throw failure;
            }
        }, new RequestListener<String>() {
            @Override
            public void onSuccess(String value) {
            }

            @Override
            public void onError(ServiceError error) {
                errors.add(error);
            }
        });
        ServiceHost.await(errors);
        assertEquals(1, errors.size());
        return errors.get(0);
    }

    @Test
    public void failuresMapToServiceErrors() throws Exception {
        // The body's "error" object supplies the message and code; here its code 403 matches the
        // HTTP status.
        ServiceError body = failWith(new HttpClientErrorException(HttpStatus.FORBIDDEN, "Forbidden",
                "{\"error\":{\"message\":\"maximum devices\",\"code\":403}}".getBytes("UTF-8"), Charset.forName("UTF-8")));
        assertEquals(403, body.getCode());
        assertEquals("maximum devices", body.getMessage());

        // Without a body, the HTTP status 503 is the code.
        assertEquals(503, failWith(new HttpServerErrorException(HttpStatus.SERVICE_UNAVAILABLE)).getCode());

        ServiceError other = failWith(new IllegalStateException("boom"));
        // An exception that is not an HTTP error maps to 991.
        assertEquals(991, other.getCode());
    }
}
