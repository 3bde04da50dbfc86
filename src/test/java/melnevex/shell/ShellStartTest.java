package melnevex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import melnevex.lib.ui.CheckerScreenActivity;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.Splashscreen;
import melnevex.libv3.ui.base.tabs.FeatureTabFragment;
import melnevex.libv3.ui.promotion.PromotionFragment;

/** Job A1-A3 and L114: the launcher path Splashscreen -> (calibration) -> FragmentTabs. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    @Before
    public void setUp() {
        ShellHost.bindSpiceService();
        ShellHost.uncalibrated();
    }

    @Test
    public void firstStartCalibratesThenOpensTheShopOnItsDefaultTab() {
        Activity splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        ShadowActivity.IntentForResult checker = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(CheckerScreenActivity.class.getName(), checker.intent.getComponent().getClassName());
        assertEquals(69, checker.requestCode);

        ShellHost.calibrated();
        shadowOf(splash).receiveResult(checker.intent, Activity.RESULT_OK, null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(FragmentTabs.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        FragmentTabs tabs = ShellHost.startMain(main);
        String shop = tabs.getString(R.string.category_tab);
        assertEquals(shop, tabs.tabController.getCurrentTabId());
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag(shop) instanceof FeatureTabFragment);
    }

    @Test
    public void aDeepLinkIsForwardedAndRouted() {
        ShellHost.calibrated();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("melnevex://promotion"));
        Activity splash = Robolectric.buildActivity(Splashscreen.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(FragmentTabs.class.getName(), main.getComponent().getClassName());
        assertEquals(link.getData(), main.getData());

        FragmentTabs tabs = ShellHost.startMain(main);
        String promotion = tabs.getString(R.string.promotion_tab);
        assertEquals(promotion, tabs.tabController.getCurrentTabId());
        assertNotNull(tabs.getSupportFragmentManager().findFragmentByTag(promotion));
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag(promotion) instanceof PromotionFragment);
    }
}
