/*
 * Drives the shared SessionManager through a guest account, a real sign-in and a guest token. It
 * checks the login state, the storage keys derived from the account and token, the token handed to
 * the API client, and the user file written on sign-in. AppConfig is reconfigured and AppSession
 * initialised before each test, so every test starts from the same static state.
 */
package melnevex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import android.app.Application;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.SessionResponse;
import melnevex.lib.ookbeeme.service.account.UserInfo;

/** The session: who is signed in, the keys their data is stored under, and what a sign-in leaves behind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionTest {

    @Before
    public void configure() {
        AppConfig.configure("APP", null, null, null);
        AppConfig.appKey = "";
        AppSession.init();
    }

    /**
     * Wraps bare token JSON in the "data" envelope and reads it through SessionResponse, the same
     * path a sign-in reply takes.
     */
    private static AccessToken token(String json) throws Exception {
        return new ObjectMapper().readValue("{\"data\":" + json + "}", SessionResponse.class).getData();
    }

    @Test
    public void signInKeysTheUserAndIsStored() throws Exception {
        SessionManager sessions = SessionManager.getInstance();
        sessions.setAccount(new UserAccount("Guest"), new AccessToken(), false);
        assertFalse(sessions.getSession().isLoggedIn());
        // For a guest, both the user key and the profile key fall back to the deva folder.
        assertEquals(FileUtils.getDevaFolder(), sessions.getUserKey());
        assertEquals(FileUtils.getDevaFolder(), sessions.getProfileKey());

        // This uses the two-argument setAccount, unlike the three-argument calls elsewhere.
        sessions.setAccount(new UserAccount("ann"), token("{\"accessToken\":\"abc\",\"userId\":42,"
                + "\"melnevexNumericId\":7,\"flags\":\"x\"}"));
        assertTrue(sessions.getSession().isLoggedIn());
        // The user key comes from the user name ("me/ann"), the profile key from the numeric id 7
        // ("melnevex/7").
        assertEquals("me/ann", sessions.getUserKey());
        assertEquals("melnevex/7", sessions.getProfileKey());
        // The sign-in also passes the access token to the API client.
        assertEquals("abc", AppSession.getInstance().getApiClient().getToken());
        // The whole line written to user.txt in the app folder is pinned, starting with the user
        // name.
        assertEquals("ann|||true", new String(Files.readAllBytes(new File(AppConfig.getAppDir(), "user.txt").toPath()), "UTF-8"));
    }

    @Test
    public void guestTokenGetsTheGuestProfile() throws Exception {
        UserAccount account = new UserAccount("someone");
        // userId -1 counts as not signed in even with an access token present.
        SessionManager.getInstance().setAccount(account, token("{\"accessToken\":\"t\",\"userId\":-1}"), false);
        assertFalse(SessionManager.getInstance().getSession().isLoggedIn());
        // assertSame checks that the account gets the shared UserInfo.GUEST instance itself, not a
        // copy.
        assertSame(UserInfo.GUEST, account.getProfile());
    }
}
