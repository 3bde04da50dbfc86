/*
 * Feeds literal JSON replies to the Jackson mapper and to ResultParser, the two readers the
 * service layer uses, and checks the objects they produce. REST replies wrap their payload in
 * "data"; carrier-billing replies wrap it in "d" with a ResultCode. One test also round-trips an
 * AccessToken through its own JSON form, as a stored token is saved and read back.
 */
package melnevex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import melnevex.lib.download.ResultParser;
import melnevex.lib.download.StringTaskResult;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.NonceResponse;
import melnevex.lib.ookbeeme.service.account.SessionResponse;
import melnevex.lib.ookbeeme.service.account.device.DeviceListResponse;

/** Replies as the converters read them: the REST {"data":...} envelope and the ASMX {"d":...} one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReplyParsingTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own mapper.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void signInReplyGivesTheSessionToken() throws Exception {
        // The unknown "extra" field does not stop the read, so fields SessionResponse does not
        // know are skipped.
        SessionResponse reply = mapper.readValue("{\"data\":{\"accessToken\":\"abc\",\"refreshToken\":\"r1\","
                + "\"userId\":42,\"melnevexNumericId\":7,\"permissionLevel\":2,\"flags\":\"xt\",\"extra\":1}}",
                SessionResponse.class);
        AccessToken token = reply.getData();
        assertTrue(reply.isSuccess());
        assertEquals("abc", token.getAccessToken());
        assertEquals(42, token.getUserId());
        assertEquals(7, token.getMelnevexNumericId());
        // flags "xt" makes the token both flagged and a test user; the empty flags in the next
        // reply make both false.
        assertTrue(token.isFlagged());
        assertTrue(token.isTestUser());

        AccessToken plain = mapper.readValue("{\"data\":{\"userId\":1,\"flags\":\"\"}}", SessionResponse.class).getData();
        assertFalse(plain.isFlagged());
        assertFalse(plain.isTestUser());
        // A token built with no data has userId -1, the value SessionTest treats as not signed in.
        assertEquals(-1, new AccessToken().getUserId());
    }

    @Test
    public void nonceAndDeviceListReplies() throws Exception {
        assertEquals("n1", mapper.readValue("{\"data\":{\"nonce\":\"n1\"}}", NonceResponse.class).getData().getNonce());

        DeviceListResponse devices = mapper.readValue("{\"data\":{\"items\":[{\"name\":\"Pixel\",\"deviceId\":\"deva/en\","
                + "\"appId\":\"APP\",\"id\":3}]}}", DeviceListResponse.class);
        assertEquals(1, devices.getData().getItems().size());
        assertEquals("APP", devices.getData().getItems().get(0).getAppId());
        assertEquals(3, devices.getData().getItems().get(0).getId());
        // A "data" object without "items" leaves the list null rather than empty.
        assertNull(mapper.readValue("{\"data\":{}}", DeviceListResponse.class).getData().getItems());
    }

    @Test
    public void storedTokenSurvivesARestart() throws Exception {
        AccessToken token = mapper.readValue("{\"data\":{\"accessToken\":\"abc\",\"refreshToken\":\"r1\",\"userId\":42,"
                + "\"melnevexNumericId\":7,\"flags\":\"x\"}}", SessionResponse.class).getData();
        // The pin is not in the reply; it is set afterwards, so the round trip shows that toJson
        // carries it.
        token.setPin(99);
        // Writing to a string and parsing it back into a JSONObject mimics saving the token and
        // reading it after a restart.
        AccessToken back = new AccessToken(new JSONObject(token.toJson().toString()));
        assertEquals("abc", back.getAccessToken());
        assertEquals("r1", back.getRefreshToken());
        assertEquals(42, back.getUserId());
        assertEquals(7, back.getMelnevexNumericId());
        assertEquals(99, back.getPin());
        assertTrue(back.isFlagged());
        // An empty JSON object also gives userId -1.
        assertEquals(-1, new AccessToken(new JSONObject()).getUserId());
    }

    @Test
    public void carrierBillingResultCodes() throws Exception {
        // parse returns a general result type; for a "d" reply it is a StringTaskResult, hence the
        // cast.
        StringTaskResult ok = (StringTaskResult) new ResultParser()
                .parse("{\"d\":{\"ResultCode\":0,\"MessageKey\":\"REF1\",\"Message\":\"purchased\"}}");
        assertTrue(ok.isSuccess());
        assertEquals("REF1", ok.getValue());
        assertEquals("purchased", ok.getMessage());
        // A ResultCode of 5 means failure, but the MessageKey is still returned as the value.
        StringTaskResult failed = (StringTaskResult) new ResultParser()
                .parse("{\"d\":{\"ResultCode\":5,\"MessageKey\":\"ERR\",\"Message\":\"no credit\"}}");
        assertFalse(failed.isSuccess());
        assertEquals("ERR", failed.getValue());
    }
}
