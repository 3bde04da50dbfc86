package melnevex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.UserInfo;

/** Accounts on the stand-in server through the session classes: register, sign in, tokens, devices. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {

    private ApiSpiceService spice;

    @Before
    public void start() {
        // A new service is bound for every test.
        spice = ServerCalls.startSpice();
    }

    @After
    public void stop() {
        // Releases this test's spice service so the next test binds its own.
        spice.shouldStop();
    }

    @Test
    public void registeredUserSignsInWithTheNonceHashAndGetsTheirOwnInfo() throws Exception {
        String email = ServerCalls.newEmail();
        AccessToken token = ServerCalls.signUpAndIn(spice, email);

        UserInfo info = ServerCalls.ok(spice, ServerCalls.accounts().getProfile(token)).getData();
        // The profile's id field equals the e-mail the user registered with.
        assertEquals(email, info.getMelnevexId());
        assertEquals(token.getUserId(), info.getUserId());
        assertTrue(token.isFlagged());
    }

    @Test
    public void wrongPasswordAndTakenEmailAreRefusedWithTheCodesTheDialogsHandle() throws Exception {
        String email = ServerCalls.newEmail();
        ServerCalls.register(spice, email, "secret-1");

        // "secret-2" differs from the registered "secret-1"; the device argument here is "en".
        assertEquals(401, ServerCalls.errorCode(spice, ServerCalls.login(spice, email, "secret-2", "en")));
        // A new nonce is fetched because register needs one; registering the same e-mail again
        // with it must give 409.
        String nonce = ServerCalls.ok(spice, ServerCalls.accounts().getNonceRequest()).getData().getNonce();
        assertEquals(409, ServerCalls.errorCode(spice, ServerCalls.accounts().register(email, "secret-1", "A", "B", nonce,
                AppConfig.appFolderName, AppConfig.defaultLanguage, null)));
    }

    @Test
    public void signInFromMoreDevicesThanTheLimitIsRefusedWith403() throws Exception {
        String email = ServerCalls.newEmail();
        ServerCalls.signUpAndIn(spice, email);
        // signUpAndIn signed in with device AppConfig.defaultLanguage; "tablet" is a second device
        // name.
        ServerCalls.ok(spice, ServerCalls.login(spice, email, "secret-1", "tablet"));

        // A third device name, "phone", is refused after two distinct ones, while the next line
        // shows an already used name, "tablet", can still sign in.
        assertEquals(403, ServerCalls.errorCode(spice, ServerCalls.login(spice, email, "secret-1", "phone")));
        ServerCalls.ok(spice, ServerCalls.login(spice, email, "secret-1", "tablet"));
    }

    @Test
    public void expiredTokenIsRefusedUntilTheRefreshTokenBuysANewOne() throws Exception {
        String email = ServerCalls.newEmail();
        AccessToken token = ServerCalls.signUpAndIn(spice, email);
        // The expire hook makes the server treat this user's current access token as expired.
        ServerCalls.control("expire", "{\"email\":\"" + email + "\"}");

        assertEquals(401, ServerCalls.errorCode(spice, ServerCalls.accounts().getProfile(token)));
        // authorize sends the user id, pin and refresh token and returns a new AccessToken; the
        // next two checks confirm it differs from the old one and is accepted.
        AccessToken fresh = ServerCalls.ok(spice, ServerCalls.accounts().authorize(token.getUserId(), token.getPin(),
                token.getRefreshToken(), AppConfig.appFolderName)).getData();
        assertNotEquals(token.getAccessToken(), fresh.getAccessToken());
        assertEquals(email, ServerCalls.ok(spice, ServerCalls.accounts().getProfile(fresh)).getData().getMelnevexId());
    }
}
