package melnevex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.tabs.MainTabFragment;
import melnevex.libv3.ui.base.tabs.MultiTabFragment;
import melnevex.libv3.ui.base.tabs.ProgressTabFragment;
import melnevex.libv3.ui.base.tabs.TabPagerFragment;
import melnevex.libv3.ui.browse.BrowseTabsFragment;

/** The rules the shell's jobs rest on: drawer row -> handler, tab key -> fragment, deep link -> tab. */
@RunWith(RobolectricTestRunner.class)
public class ShellNavigationTest {

    private FragmentTabs tabs;

    @Before
    public void setUp() {
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
    }

    private Fragment currentTab(int key, Class<?> expected) {
        String tag = tabs.getString(key);
        assertEquals(tag, tabs.tabController.getCurrentTabId());
        Fragment fragment = tabs.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " holds " + fragment, expected.isInstance(fragment));
        return fragment;
    }

    /** The drawer's rows, among them app info (99037) and the cart (99013). */
    @Test
    public void drawerRowsReachTheirTabsAndHandlers() {
        ShellHost.tapDrawerRow(tabs, 99023);
        currentTab(R.string.browse_tab, MultiTabFragment.class);
        ShellHost.tapDrawerRow(tabs, 99038);
        currentTab(R.string.story_tab, BrowseTabsFragment.class);
        ShellHost.tapDrawerRow(tabs, 99028);
        currentTab(R.string.upload_tab, ProgressTabFragment.class);
        // Back to a tab shown before: its fragment hands back the view it kept.
        ShellHost.tapDrawerRow(tabs, 99023);
        assertTrue(currentTab(R.string.browse_tab, MultiTabFragment.class).getView().isShown());

        // 99013, the row whose badge counts the cart, opens the cart (here empty).
        ShellHost.tapDrawerRow(tabs, 99013);
        assertEquals("Your Shopping Cart is empty.", ShadowToast.getTextOfLatestToast());

        // 99037 "info" is handled by FragmentTabs.showAppInfo.
        ShellHost.tapDrawerRow(tabs, 99037);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(melnevex.lib.R.id.txtTitle);
        assertEquals(tabs.getString(R.string.title_app_info), title.getText().toString());
    }

    /** Deep links to a tab and its page. */
    @Test
    public void deepLinksOpenTheTabAndPageTheyName() {
        tabs.openBook("melnevex://audio/category", "");
        ShellHost.runDueTasks();
        currentTab(R.string.price_tab, MainTabFragment.class);

        tabs.openBook("melnevex://wishlist/magazine", "");
        ShellHost.runDueTasks();
        TabPagerFragment wishlist = (TabPagerFragment) currentTab(R.string.notification_tab, TabPagerFragment.class);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) wishlist.getView().findViewById(R.id.viewPager);
        assertEquals(tabs.getString(R.string.tab_magazineshelf), pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
    }
}
