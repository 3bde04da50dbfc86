/*
 * Builds the message and notification requests the screens make through ObServiceContext and
 * checks only their URLs; nothing is sent. getUrl is read by reflection on AuthenticatedRequest.
 * The user id 42 in the paths comes from the session signed in before each test.
 */
package melnevex.service;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import android.app.Application;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import melnevex.lib.config.AppConfig;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.SessionResponse;
import melnevex.libv3.service.shop.ObServiceContext;

/** The message calls the screens make through ObServiceContext: app inbox, user inbox, badge, notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageRequestsTest {

    /**
     * Every expected URL starts with this prefix under the configuration set in signIn.
     */
    private static final String BASE = "http://messages.example/";

    @Before
    public void signIn() throws Exception {
        // AppConfig is configured and AppSession initialised before the account is set, and the
        // account's token holds userId 42.
        AppConfig.configure("APP", null, null, null);
        AppSession.init();
        SessionManager.getInstance().setAccount(new UserAccount("ann"), new ObjectMapper()
                .readValue("{\"data\":{\"accessToken\":\"abc\",\"userId\":42}}", SessionResponse.class).getData(), false);
    }

    /**
     * getUrl is declared on AuthenticatedRequest and is not reachable from here, so setAccessible
     * opens it; this reads the URL without running the request.
     */
    private static String url(Object request) throws Exception {
        Method getUrl = AuthenticatedRequest.class.getDeclaredMethod("getUrl");
        getUrl.setAccessible(true);
        return (String) getUrl.invoke(request);
    }

    @Test
    public void pagingAndBadgeUrls() throws Exception {
        ObServiceContext shop = ObServiceContext.getInstance();
        // The two cursor parts "n" and "0" are joined as "n,0", followed by the limit and the
        // autoDisplayOnly flag.
        assertEquals(BASE + "app/APP/messages/n,0?limit=1&autoDisplayOnly=true",
                url(shop.requestMessageInfo("APP", "n", "0", 1, true)));
        // The token argument "tok" does not appear in the URL; the 42 in the path is the session's
        // user id.
        assertEquals(BASE + "app/APP/user/42/messages/15,3?limit=20&autoDisplayOnly=false",
                url(shop.requestUserMessageInfo("APP", "tok", "15", "3", 20, false)));
        assertEquals(BASE + "app/APP/message/1500/newmessagecount", url(shop.requestCountNewMessage("APP", "1500")));
        assertEquals(BASE + "app/APP/user/42/message/9/newmessagecount",
                url(shop.requestUserCountNewMessage("APP", "tok", "9", 42)));
        // The notification URL carries a limit but no autoDisplayOnly parameter.
        assertEquals(BASE + "app/APP/user/42/notifications/n,0?limit=25",
                url(shop.requestGetUserNotificationInfo("APP", "tok", "n", "0", 25, 42)));
    }
}
