package melnevex.jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.parse.ParseInstallation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;

/** Sharing the app, push tags and item view records, from FragmentTabs. */
@RunWith(RobolectricTestRunner.class)
public class ShellMoreJobsTest {

    @Before
    public void setUp() {
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
    }

    /** The share row (99040) asks "Do you want to Share this app ?"; confirming opens the app's share link. */
    @Test
    public void shareRowConfirmsThenOpensTheAppsShareLink() throws Exception {
        FragmentTabs tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        ShellHost.clickDrawerRow(tabs, 99040);
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to Share this app ?",
                ((TextView) confirm.findViewById(melnevex.lib.R.id.txtMessage)).getText().toString());

        confirm.findViewById(melnevex.lib.R.id.buttonFirst).performClick();
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(tabs.getString(R.string.app_share_link), open.getDataString());
    }

    /** The app started once more, after its first start has read the store's remote config (the config is then at hand). */
    private static ActivityController<FragmentTabs> startAgain() throws Exception {
        ShellHost.startMain(new Intent(Intent.ACTION_MAIN)).finish();
        ServerCalls.awaitTrue(() -> !"".equals(AppConfig.deviceId));
        return Robolectric.buildActivity(FragmentTabs.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** At the start the signed-in user's push tags (device, app code, user id) go to the Parse installation. */
    @Test
    public void startTagsTheParseInstallationWithTheUser() throws Exception {
        AccessToken token = ShellHost.signIn("reader@example.com", "reader-pass");
        FragmentTabs tabs;
        try {
            tabs = startAgain().get();
        } finally {
            SessionManager.getInstance().setAccount(new UserAccount("Guest"), new AccessToken(), false);
        }
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertEquals(tabs.getString(R.string.default_language), installation.getString("deviceId"));
        assertEquals(tabs.getString(R.string.app_code), installation.getString("appCode"));
        assertEquals(String.valueOf(token.getNumericId()), installation.getString("userId"));
    }

    /** With sync on (the shipped setting), opening a book's detail sends its view record to the remote config's tracking base. */
    @Test
    public void bookDetailSendsItsViewRecord() throws Exception {
        ActivityController<FragmentTabs> main = startAgain();
        int before = views("1003");
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("melnevex://shop/book?id=1003")));
        for (int i = 0; i < 1000 && views("1003") == before; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(before + 1, views("1003"));
    }

    /** The view records for item code that the stand-in server has received. */
    private static int views(String code) throws Exception {
        JSONArray views = ServerCalls.control("views", "{}").getJSONArray("views");
        int n = 0;
        for (int i = 0; i < views.length(); i++) {
            JSONObject v = views.getJSONObject(i);
            if (code.equals(v.optString("iid")) && "i".equals(v.optString("fc"))) n++;
        }
        return n;
    }
}
