/*
 * Checks the headers that MessageListRequest puts on its requests, for one call with full
 * credentials and one with only a device id. Probe subclasses it only to reach the RestTemplate it
 * sets up. headers() asks that template's request factory for a request and reads its headers, so
 * nothing goes over the network.
 */
package melnevex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.IOException;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

import melnevex.lib.ookbeeme.message.MessageListRequest;

/** The token headers (H-TOKEN) every authenticated call carries, each only when it is set. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestHeadersTest {

    /**
     * The fixed URL is never called; it only satisfies the constructor and createRequest.
     */
    static class Probe extends MessageListRequest {
        Probe(String appCode, String token, int tokenVersion, String deviceId) {
            super("http://messages.example/app/A/messages/0,0", appCode, token, tokenVersion, deviceId);
            setRestTemplate(new RestTemplate());
        }

        HttpHeaders headers() throws IOException {
            // Creating a request does not send it; the headers are the ones the template's factory
            // puts on it.
            return createRestTemplate().getRequestFactory()
                    .createRequest(URI.create("http://messages.example/app/A/messages/0,0"), HttpMethod.GET).getHeaders();
        }
    }

    @Test
    public void signedInCallCarriesTokenAppCodeVersionAndDevice() throws Exception {
        HttpHeaders headers = new Probe("APP", "abc", 2, "deva/en").headers();
        // The token goes into Authorization in the form Token token="abc".
        assertEquals("Token token=\"abc\"", headers.getFirst("Authorization"));
        assertEquals("APP", headers.getFirst("Melnevex-AppCode"));
        // The token version 2 is sent as the string "2".
        assertEquals("2", headers.getFirst("TokenVersion"));
        assertEquals("deva/en", headers.getFirst("DeviceId"));
        assertEquals("application/json", headers.getContentType().toString());
        assertEquals("gzip", headers.getFirst("Accept-Encoding"));
        // Only the trailing weight is checked, so the test holds whatever the machine's language
        // list is.
        assertTrue(headers.getFirst("Accept-Language").endsWith(";q=1"));
    }

    @Test
    public void anonymousCallSendsOnlyTheDevice() throws Exception {
        // With a null app code, a null token and version 0, only DeviceId of these four headers is
        // sent; 0 counts as no version.
        HttpHeaders headers = new Probe(null, null, 0, "deva/en").headers();
        assertFalse(headers.containsKey("Authorization"));
        assertFalse(headers.containsKey("Melnevex-AppCode"));
        assertFalse(headers.containsKey("TokenVersion"));
        assertEquals("deva/en", headers.getFirst("DeviceId"));
    }
}
