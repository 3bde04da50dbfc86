/*
 * Replays the login dialog's three-step chain against a ServiceHost with canned replies for nonce,
 * login and user info, then checks what was sent. run executes one request on the spice service,
 * waits, and returns its value, failing the test on any error. The host's calls are indexed 0, 1,
 * 2 in the order the three requests are run.
 */
package melnevex.service;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Application;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.NonceResponse;
import melnevex.lib.ookbeeme.service.account.SessionResponse;
import melnevex.lib.ookbeeme.service.account.UserInfoRequest;
import melnevex.lib.ookbeeme.service.account.UserRequestFactory;

/** Sign-in as the login dialog chains it: nonce, login with the nonce's password hash, then the user info. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInTest {

    private ServiceHost host;
    private ApiSpiceService spice;

    @Before
    public void start() throws Exception {
        // The user-info path holds the app folder APP and the userId 42 from the login reply, so
        // the login must succeed first.
        Map<String, String> replies = new HashMap<String, String>();
        replies.put("/nonce", "{\"data\":{\"nonce\":\"n1\"}}");
        replies.put("/login", "{\"data\":{\"accessToken\":\"abc\",\"refreshToken\":\"r1\",\"userId\":42}}");
        replies.put("/app/APP/user/42/info", "{\"data\":{\"userId\":42,\"firstName\":\"Ann\"}}");
        host = new ServiceHost(replies);
        spice = ServiceHost.startSpice();
        // Set before any request runs; the app version header checked below carries versionName.
        AppConfig.appFolderName = "APP";
        AppConfig.versionName = "2.46";
    }

    @After
    public void stop() {
        spice.shouldStop();
        host.stop();
    }

    /**
     * One request per call; an empty result list after await makes get(0) fail.
     */
    private <T> T run(SpringAndroidSpiceRequest<T> request) throws Exception {
        final List<T> results = new ArrayList<T>();
        spice.execute(request, new RequestListener<T>() {
            @Override
            public void onSuccess(T value) {
                results.add(value);
            }

            @Override
            public void onError(ServiceError error) {
                // A service error becomes an AssertionError carrying its code and message, so a
                // failed step stops the test.
                throw new AssertionError(error.getCode() + " " + error.getMessage());
            }
        });
        ServiceHost.await(results);
        return results.get(0);
    }

    private static String sha256(String text) throws Exception {
        // The SHA-256 digest of the UTF-8 text, Base64-encoded; the expected password hash is
        // built from two nested calls.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
    }

    @Test
    public void nonceLoginAndUserInfo() throws Exception {
        UserRequestFactory api = new UserRequestFactory(host.url(), "");
        String nonce = run(api.requestNonce()).getData().getNonce();
        AccessToken token = run(api.login("Ann@Mail.com", "pw", "en", nonce, "Pixel", "APP", null)).getData();

        JSONObject login = new JSONObject(host.calls.get(1).body);
        assertEquals("Ann@Mail.com", login.getString("userName"));
        assertEquals("n1", login.getString("nonce"));
        // The inner hash is "pw|" plus the lowercased user name; the outer hash is the uppercased
        // user name, the inner hash and the nonce "n1", joined with "|".
        assertEquals(sha256("ANN@MAIL.COM|" + sha256("pw|ann@mail.com") + "|n1"), login.getString("passwordHash"));
        // The device id sent is deva/en; "en" is the language passed to login.
        assertEquals("deva/en", login.getString("deviceId"));
        assertEquals("Pixel", login.getString("platform"));
        // The pin sent in the request and the pin kept on the returned token must match.
        assertEquals(login.getInt("clientPrivatePin"), token.getPin());
        assertEquals("2.46", host.calls.get(1).headers.getFirst("Melnevex-Me-App-Version"));

        // User info uses the token from login and is sent as a GET with that token in
        // Authorization.
        UserInfoRequest info = run(api.getUserInfo(token));
        assertEquals("Ann", info.getData().getFirstName());
        assertEquals("GET", host.calls.get(2).method);
        assertEquals("Token token=\"abc\"", host.calls.get(2).headers.getFirst("Authorization"));
    }
}
