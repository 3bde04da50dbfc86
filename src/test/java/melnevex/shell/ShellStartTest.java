/*
 * Drives the launcher path in Robolectric. On a device that has not been measured, Splashscreen
 * starts the calibration for a result. The calibration's result leads the splash to start
 * FragmentTabs and finish, and FragmentTabs then opens on the tab its intent selects. Every test
 * first binds RoboSpice's service and wipes the stored calibration, so a test that wants the
 * direct path calls ShellHost.calibrated itself. The sign-in test also touches the process-wide
 * SessionManager, and resets it to a guest afterwards.
 */
package melnevex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ui.CheckerScreenActivity;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.Splashscreen;
import melnevex.libv3.ui.base.tabs.FeatureTabFragment;
import melnevex.libv3.ui.promotion.PromotionFragment;
import melnevex.libv3.utilities.AuthTask;

/** The launcher path Splashscreen -> (calibration) -> FragmentTabs. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    @Before
    public void setUp() throws Exception {
        ShellHost.bindSpiceService();
        // Each test starts with no config file, a zero bookListMode and both calibration passes
        // unset, so the splash goes to the calibration unless the test calibrates.
        ShellHost.uncalibrated();
    }

    @Test
    public void firstStartCalibratesThenOpensTheShopOnItsDefaultTab() {
        Activity splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        // Advances the main looper's clock by 800 ms and runs whatever falls due, so messages the
        // splash posted with a delay up to then get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        // The calibration is started for a result, which is why the request code is checked as
        // well as the target class.
        ShadowActivity.IntentForResult checker = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(CheckerScreenActivity.class.getName(), checker.intent.getComponent().getClassName());
        assertEquals(69, checker.requestCode);

        // the calibration measures the screen in portrait, asks for landscape, and the host turns the screen (a new activity)
        ActivityController<CheckerScreenActivity> calibration = Robolectric.buildActivity(CheckerScreenActivity.class, checker.intent).setup();
        // The first second lets the portrait pass run before the test checks that landscape was
        // requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, calibration.get().getRequestedOrientation());
        // Changing the qualifiers and then calling configurationChange recreates the activity in
        // landscape. visible then attaches its window again so the second pass can run.
        RuntimeEnvironment.setQualifiers("+land");
        calibration.configurationChange().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(calibration.get().isFinishing());
        // After both passes the activity finishes and AppConfig holds the measurements, ordered as
        // ShellHost.calibrated's fixed values are (800 > 480 in both pairs).
        assertTrue(AppConfig.bookListSort > AppConfig.bookListMode && AppConfig.zoomLevel > AppConfig.fontSizeIndex);
        // Back to portrait before the splash gets its result, so FragmentTabs below is built in
        // portrait.
        RuntimeEnvironment.setQualifiers("+port");
        // The calibration's result code is delivered to the splash against the intent it started,
        // and the splash answers by starting FragmentTabs and finishing.
        shadowOf(splash).receiveResult(checker.intent, shadowOf(calibration.get()).getResultCode(), null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(FragmentTabs.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A start with no deep link lands on the shop tab, whose fragment must be a
        // FeatureTabFragment.
        FragmentTabs tabs = ShellHost.startMain(main);
        String shop = tabs.getString(R.string.category_tab);
        assertEquals(shop, tabs.tabController.getCurrentTabId());
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag(shop) instanceof FeatureTabFragment);
    }

    @Test
    public void aSignedInStartRenewsTheSessionWithTheRefreshTokenAndPin() throws Exception {
        ShellHost.calibrated();
        // Signing in outside the app leaves the session holding a token issued just now, which the
        // start below is expected to replace.
        AccessToken issued = ShellHost.signIn("reader@example.com", "reader-pass");

        AccessToken renewed;
        try {
            ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
            // Polls up to 1000 times, 10 ms apart (about 10 s). The comparison is by reference, so
            // any new AccessToken object in the session ends the wait.
            for (int i = 0; i < 1000 && issued == SessionManager.getInstance().getSession().getAccount().getToken(); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            }
            // If the wait ran out, renewed is the issued token itself, and the access-token
            // assertion below fails.
            renewed = SessionManager.getInstance().getSession().getAccount().getToken();
        } finally {
            // The session is a process-wide singleton: the tests after this one start as a guest again.
            SessionManager.getInstance().setAccount(new UserAccount("Guest"), new AccessToken(), false);
        }
        // Renewal must end authorized, keep the same user id and carry a different access token.
        assertEquals(AuthTask.AuthState.Authorize, AuthTask.state);
        assertEquals(issued.getUserId(), renewed.getUserId());
        assertNotEquals(issued.getAccessToken(), renewed.getAccessToken());
    }

    @Test
    public void aDeepLinkIsForwardedAndRouted() {
        ShellHost.calibrated();
        // A VIEW intent carrying the link. Because setUp's wipe was undone by calibrated, the
        // splash skips the calibration and starts FragmentTabs directly.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("melnevex://promotion"));
        Activity splash = Robolectric.buildActivity(Splashscreen.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(FragmentTabs.class.getName(), main.getComponent().getClassName());
        // The splash forwards the link's data unchanged, and FragmentTabs routes it to the
        // promotion tab.
        assertEquals(link.getData(), main.getData());

        FragmentTabs tabs = ShellHost.startMain(main);
        String promotion = tabs.getString(R.string.promotion_tab);
        assertEquals(promotion, tabs.tabController.getCurrentTabId());
        // Checked separately from the type, so a missing fragment fails apart from a fragment of
        // the wrong class.
        assertNotNull(tabs.getSupportFragmentManager().findFragmentByTag(promotion));
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag(promotion) instanceof PromotionFragment);
    }
}
