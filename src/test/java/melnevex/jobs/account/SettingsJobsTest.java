/*
 * Exercises the settings hub opened from drawer row 99003, and the drawer's redeem row, for
 * signed-in accounts. ServerCalls is used both to prepare server state and to read it back.
 * openTab is the shared path: it signs in, starts the main screen, opens the hub and selects the
 * tab whose title matches a string resource, returning that page's view. Some tests use a fixed
 * account; others register a fresh one first, so their device, purchase and library assertions
 * concern only that account. setUp does not sign in, and the After hook signs out because the
 * session is static.
 */
package melnevex.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.fragment.TabbedDialogFragment;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;

/** Section C: the settings hub (drawer row 99003) and its tabs, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Assigned by openTab or redeemPromotionCode; contactUs reads started activities from its
     * shadow.
     */
    private FragmentTabs tabs;

    @Before
    public void setUp() {
        // Only binding and calibration happen here, because each test chooses which account to
        // sign in with.
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
    }

    /** The session is static: later tests start as a guest again. */
    @org.junit.After
    public void signOut() {
        melnevex.server.AppTasks.signOut();
    }

    /**
     * title is a string resource id; its resolved text is matched against the pager's page titles.
     */
    private View openTab(String email, String password, int title) throws Exception {
        ShellHost.signIn(email, password);
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        ShellHost.tapDrawerRow(tabs, 99003);
        // If the drawer row did not add the hub under this tag, the lookup is null and the next
        // line throws.
        TabbedDialogFragment hub = (TabbedDialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("FragmentQuickSetting");
        ViewPager pager = (ViewPager) hub.getView().findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Comparing against the resolved resource keeps the match independent of tab order.
            if (tabs.getString(title).equals(pager.getAdapter().getPageTitle(i).toString())) {
                pager.setCurrentItem(i);
                // Idling lets the selected page's fragment create its view before it is returned.
                ShadowLooper.idleMainLooper();
                // Assumes the child fragment list is in the same order as the pager's positions.
                return hub.getChildFragmentManager().getFragments().get(i).getView();
            }
        }
        // Reached only when no page title equals the requested string.
        throw new AssertionError("no tab " + tabs.getString(title));
    }

    /** The settings hub opens from the drawer; its subscriptions tab lists the remaining issues. */
    @Test
    public void settingsHubListsSubscriptions() throws Exception {
        View page = openTab("reader@example.com", "reader-pass", R.string.tab_subscription);
        ListView list = (ListView) page.findViewById(R.id.list_subscriptions);
        // Rows arrive after loading, so the test waits for a non-empty adapter before reading row
        // 0.
        AccountJobsTest.await(() -> list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Weekend Kitchen", ((TextView) row.findViewById(R.id.text_magazine_name)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.text_remaining)).getText().toString());
    }

    /** The devices tab lists the account's devices and removes another one, never this one. */
    @Test
    public void removeAnotherDevice() throws Exception {
        String email = ServerCalls.newEmail();
        ApiSpiceService spice = ServerCalls.startSpice();
        ServerCalls.register(spice, email, "secret-1");
        // A first login as "tablet" through a separate service gives the account one device before
        // the app signs in, so the app's own sign-in makes the count 2.
        ServerCalls.ok(spice, ServerCalls.login(spice, email, "secret-1", "tablet"));
        spice.shouldStop();
        View page = openTab(email, "secret-1", R.string.tab_devices);
        ListView list = (ListView) page.findViewById(R.id.list_devices);
        AccountJobsTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        View other = null;
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row counts as this device when its id text equals FileUtils.getDevaFolder(); that
            // row must hide its delete icon while the other row shows it.
            boolean current = ((TextView) row.findViewById(R.id.text_item_device_id)).getText().toString().equals(melnevex.lib.FileUtils.getDevaFolder());
            assertEquals(current ? View.GONE : View.VISIBLE, row.findViewById(R.id.image_delete).getVisibility());
            // Keeps the non-current row; with two rows of which one is current, this is the other
            // device.
            other = current ? other : row;
        }
        other.findViewById(R.id.image_delete).performClick();
        // Confirms the removal through the dialog's first button.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonFirst).performClick();
        // The list drops to one row at once, before the server is checked.
        assertEquals(1, list.getAdapter().getCount());
        AccountJobsTest.await(() -> ServerCalls.control("user", "{\"email\":\"" + email + "\"}").getJSONArray("devices").length() == 1);
        JSONArray left = ServerCalls.control("user", "{\"email\":\"" + email + "\"}").getJSONArray("devices");
        // The device left on the server must be this one.
        assertEquals(melnevex.lib.FileUtils.getDevaFolder(), left.getString(0));
    }

    /** Contact us: the help pages open in the app's web view, e-mail and phone go to their apps. */
    @Test
    public void contactUs() throws Exception {
        View page = openTab("reader@example.com", "reader-pass", R.string.tab_contact);
        // The first help link must start the app's OpenWebView activity, with the page address in
        // the url extra.
        page.findViewById(R.id.link_first_page).performClick();
        Intent web = shadowOf(tabs).getNextStartedActivity();
        assertEquals(tabs.getString(R.string.first_page_url), web.getStringExtra("url"));
        assertEquals(melnevex.libv3.utilities.OpenWebView.class.getName(), web.getComponent().getClassName());

        page.findViewById(R.id.image_mail).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, and the check reads the
        // wrapped intent's mailto data.
        Intent mail = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + tabs.getString(R.string.contact_email), mail.getDataString());

        page.findViewById(R.id.image_call).performClick();
        Intent call = shadowOf(tabs).getNextStartedActivity();
        // The phone icon must start a direct call rather than a dial screen.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + tabs.getString(R.string.contact_phone), call.getDataString());
    }

    /** Tablets: a Play purchase the server has not yet seen is listed, verified there, then consumed. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void inAppPurchaseIsVerifiedAndConsumed() throws Exception {
        String email = ServerCalls.newEmail();
        ApiSpiceService spice = ServerCalls.startSpice();
        ServerCalls.register(spice, email, "secret-1");
        spice.shouldStop();
        // The purchase token embeds the account's address, so it is distinct for each fresh
        // account.
        melnevex.libv3.service.play.billing.BillingHelper.addPurchase("item_1003",
                "{\"productId\":\"item_1003\",\"purchaseToken\":\"t-" + email + "\",\"orderId\":\"o1\"}", "sig");
        // Gives the server's control endpoint the same token and product as the purchase added
        // above.
        ServerCalls.control("play-receipt", "{\"purchaseToken\":\"t-" + email + "\",\"productId\":\"item_1003\"}");

        View page = openTab(email, "secret-1", R.string.tab_purchase);
        page.findViewById(R.id.btn_connect).performClick();
        ListView list = (ListView) page.findViewById(R.id.purchase_list);
        // One row is expected as soon as connect is clicked; the consumed marker only appears once
        // verification completes, hence the wait.
        assertEquals(1, list.getAdapter().getCount());
        AccountJobsTest.await(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.txt_consumed).getVisibility() == View.VISIBLE);
        assertTrue(ServerCalls.control("user", "{\"email\":\"" + email + "\"}").getJSONObject("library").getBoolean("1003"));
        // A new BillingHelper reports no remaining in-app purchases, showing the item was
        // consumed.
        assertEquals(0, new melnevex.libv3.service.play.billing.BillingHelper(tabs, 0).getPurchases().getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
    }

    /** Redeem a promotion code from the drawer's redeem row; the book joins the library. */
    @Test
    public void redeemPromotionCode() throws Exception {
        String email = ShellHost.signUpAndIn();
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        // Row 99006 opens the redeem dialog, which becomes the latest dialog.
        ShellHost.tapDrawerRow(tabs, 99006);
        android.app.Dialog redeem = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) redeem.findViewById(R.id.edit_redeem_email)).setText(email);
        ((android.widget.EditText) redeem.findViewById(R.id.edit_promotion_code)).setText("WELCOME-1003");
        redeem.findViewById(R.id.button_ok).performClick();
        // The dialog closing is taken as the end of the redeem call.
        AccountJobsTest.await(() -> !redeem.isShowing());

        assertEquals("The Lantern Case was added to your library", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The server's library for the account must now hold book 1003.
        assertTrue(ServerCalls.control("user", "{\"email\":\"" + email + "\"}").getJSONObject("library").getBoolean("1003"));
    }
}
