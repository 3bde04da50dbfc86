package melnevex.jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import melnevex.lib.config.AppConfig;
import melnevex.lib.AppDateUtils;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.audio.player.NativeAudioPlayer;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.ConfirmResetDialog;
import melnevex.libv3.ui.base.dialog.LoginDialog;
import melnevex.libv3.ui.base.tabs.ComboTabFragment;
import melnevex.libv3.ui.base.tabs.PagedTabFragment;
import melnevex.libv3.utilities.OpenWebView;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;
import melnevex.v3.AudioFixture;

/** The shell's drawer, back key, ads and onboarding, driven from FragmentTabs. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    private FragmentTabs tabs;

    @Before
    public void setUp() {
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
    }

    private void start() {
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
    }

    private String currentTab() {
        return tabs.tabController.getCurrentTabId();
    }

    /** The drawer footer's shortcut tile opens its tab (top charts -> the paged tab). */
    @Test
    public void shortcutTileOpensItsTab() {
        start();
        ListView drawer = (ListView) tabs.findViewById(R.id.left_drawer);
        int footer = ShellHost.drawerPosition(tabs, 0);
        View row = drawer.getAdapter().getView(footer, null, drawer);
        row.findViewById(R.id.shortcut_top_charts).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(tabs.getString(R.string.date_tab), currentTab());
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag(currentTab()) instanceof PagedTabFragment);
    }

    /** Each start renews the session; one whose refresh token the server no longer honours (401) is signed out and asked to log in. */
    @Test
    public void rejectedRenewalSignsOutAndAsksToLogIn() throws Exception {
        AccessToken issued = ShellHost.signIn("reader@example.com", "reader-pass");
        // HTTP as on a device, where a 401 reply reaches the app (ServerCalls.DeviceSpiceService).
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JacksonSpringAndroidSpiceService.class),
                Robolectric.buildService(ServerCalls.DeviceSpiceService.class).create().get().onBind(new Intent()));
        try {
            start(); // renews the session: the server spends the issued refresh token
            awaitTrue(() -> SessionManager.getInstance().getSession().getAccount().getValue() != issued);
            AccessToken renewed = SessionManager.getInstance().getSession().getAccount().getValue();
            tabs.finish();
            start(); // the next start renews the renewed token: still signed in
            awaitTrue(() -> SessionManager.getInstance().getSession().getAccount().getValue() != renewed);
            assertTrue(SessionManager.getInstance().getSession().hasValidToken());
            tabs.finish();
            SessionManager.getInstance().getSession().getAccount().setValue(issued); // an older copy of the session
            ShadowLog.clear();
            start();
            awaitTrue(() -> !SessionManager.getInstance().getSession().hasValidToken());
        } finally {
            SessionManager.getInstance().setAccount(new UserAccount("Guest"), new AccessToken(), false);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertTrue(TrackingJobsTest.logged("EventAgent").contains("Signed out"));
    }

    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /** Back on the root tab asks "Exit?"; confirming finishes the app. */
    @Test
    public void backAtTheRootAsksBeforeExiting() {
        start();
        tabs.onBackPressed();
        ShadowLooper.idleMainLooper();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(tabs.getString(R.string.are_you_sure_to_exit),
                ((TextView) exit.findViewById(melnevex.lib.R.id.txtMessage)).getText().toString());
        assertFalse(tabs.isFinishing());

        exit.findViewById(melnevex.lib.R.id.buttonFirst).performClick();
        assertTrue(tabs.isFinishing());
    }

    /** With ads on (the shipped setting), the start asks Chartboost for an interstitial; once one is shown, the next ask waits 3 days. */
    @Test
    public void interstitialIsAskedForThenHeldBackForThreeDays() throws Exception {
        final List<String> asked = new ArrayList<String>();
        ChartboostDelegate probe = new ChartboostDelegate() {
            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                asked.add(location);
            }
        };
        Chartboost.setDelegate(probe);
        start();
        assertEquals("[Default]", asked.toString());

        // The SDK reports the ad on screen to the delegate the app handed it.
        Field delegate = Chartboost.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        ((ChartboostDelegate) delegate.get(null)).didDisplayInterstitial("Default");
        SharedPreferences prefs = tabs.getPreferences(Context.MODE_PRIVATE);
        assertEquals(3, prefs.getInt("dayShow", 0));

        Chartboost.setDelegate(probe);
        start();
        assertEquals(1, asked.size());
    }

    /** With cashback on (the shipped setting), the first run shows the onboarding; the cashback row (99042) shows it again. */
    @Test
    public void onboardingOnFirstRunAndFromTheCashbackRow() {
        ActivityController<FragmentTabs> controller = Robolectric.buildActivity(FragmentTabs.class, new Intent(Intent.ACTION_MAIN)).setup();
        tabs = controller.get();
        ShadowLooper.idleMainLooper();
        DialogFragment onboarding = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("HowToMelnevexDialog");
        assertTrue(onboarding.getDialog().isShowing());
        onboarding.dismiss();
        ShadowLooper.idleMainLooper();

        controller.pause().resume().postResume();
        ShadowLooper.idleMainLooper();
        assertNull(tabs.getSupportFragmentManager().findFragmentByTag("HowToMelnevexDialog"));

        ShellHost.tapDrawerRow(tabs, 99042);
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("HowToMelnevexDialog") != null);
    }

    /** A tester account's Verify row (99019) asks the user to type "Yes" before it clears all data. */
    @Test
    public void verifyRowAsksBeforeClearingAllData() throws Exception {
        ShellHost.signIn("tester@example.com", "tester-pass");
        try {
            start();
            ListView drawer = (ListView) tabs.findViewById(R.id.left_drawer);
            View row = drawer.getAdapter().getView(ShellHost.drawerPosition(tabs, 99019), null, drawer);
            assertEquals(View.VISIBLE, row.findViewById(R.id.top_layout).getVisibility());
            ShellHost.tapDrawerRow(tabs, 99019);
        } finally {
            SessionManager.getInstance().setAccount(new UserAccount("Guest"), new AccessToken(), false);
        }
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmResetDialog);
        ((EditText) confirm.findViewById(R.id.confirmInput)).setText("yes");
        confirm.findViewById(R.id.confirmButton).performClick();
        assertEquals("Your input is not match. Please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isShowing());
    }

    /** On the synced shelf, the review row (99030) refreshes a signed-in reader's shelves. */
    @Test
    public void reviewRowRefreshesTheShelves() throws Exception {
        ShellHost.signIn("reader@example.com", "reader-pass");
        try {
            start();
            awaitTrue(() -> AppDateUtils.getLibraryPreferences(tabs, SessionManager.getInstance().getSession().getAccount()
                    .getAccountId()).contains("key_userlibrary_was_initsync"));
            assertFalse(ShadowToast.showedToast("Update Library"));
            ShellHost.tapDrawerRow(tabs, 99030);
            awaitTrue(() -> "Update Library".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            SessionManager.getInstance().setAccount(new UserAccount("Guest"), new AccessToken(), false);
        }
    }

    /** While the store's remote config requires no login, row 99035 opens its notice link in the browser. */
    @Test
    public void noticeRowOpensItsLink() throws Exception {
        start();
        awaitTrue(() -> !AppConfig.loginRequired && !"".equals(AppConfig.countryCode)); // the remote config has come in
        ShellHost.tapDrawerRow(tabs, 99035);
        Intent browse = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(tabs.getString(R.string.bookmark_notice), browse.getDataString());
    }

    /** Once the store's operator requires login in the remote config, rows 99035/99036 hand over to Helpshift. */
    @Test
    public void noticeRowsHandOverToSupportChatWhenLoginIsRequired() throws Exception {
        ServerCalls.control("config", "{\"loginRequired\": \"true\"}");
        try {
            start();
            awaitTrue(() -> AppConfig.loginRequired);
        } finally {
            ServerCalls.control("config", "{\"loginRequired\": \"false\"}");
        }
        ShellHost.tapDrawerRow(tabs, 99035);
        ShellHost.tapDrawerRow(tabs, 99036);
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    /** The highlights row (99033) opens the in-app web view on its page and title. */
    @Test
    public void highlightsRowOpensTheInAppWebPage() {
        start();
        ShellHost.tapDrawerRow(tabs, 99033);
        Intent page = shadowOf(tabs).getNextStartedActivity();
        assertEquals(OpenWebView.class.getName(), page.getComponent().getClassName());

        OpenWebView web = Robolectric.buildActivity(OpenWebView.class, page).setup().get();
        assertEquals(tabs.getString(R.string.highlight_label),
                ((TextView) web.findViewById(R.id.txtTitle)).getText().toString());
        WebView view = (WebView) web.findViewById(R.id.webView);
        assertEquals(tabs.getString(R.string.highlight_url), shadowOf(view).getLastLoadedUrl());
    }

    /** The other rows joined to a handler: settings (99003), redeem (99006, asks a guest to log in), internal test (99043). */
    @Test
    public void otherDrawerRowsReachTheirHandlers() {
        start();
        ShellHost.tapDrawerRow(tabs, 99006);
        assertEquals("Please login first.", ShadowToast.getTextOfLatestToast());

        ShellHost.tapDrawerRow(tabs, 99043);
        assertEquals(tabs.getString(R.string.shopping_tab), currentTab());
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag(currentTab()) instanceof ComboTabFragment);

        // Last, without idling: the settings' storage page animates for ever under a paused clock.
        ShellHost.clickDrawerRow(tabs, 99003);
        tabs.getSupportFragmentManager().executePendingTransactions();
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("FragmentQuickSetting") != null);
    }

    /** A ringing call pauses the playing audio book; when the call is missed, playback resumes. */
    @Test
    public void phoneCallPausesThenResumesTheAudioBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioFixture.setUp(app);
        ShellHost.calibrated();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:5001/ch01.m4a"), new ShadowMediaPlayer.MediaInfo(120000, 0));
        AudioFixture.book(21, AudioFixture.serverPart(AudioFixture.CONTENT_KEY), AudioFixture.audio(3000, 21));
        MusicService player = Robolectric.buildService(MusicService.class).create().get();
        try {
            player.prepareTrack(false);
            ShadowLooper.idleMainLooper();
            // the player's local server starts on its own thread; the service polls it once a second
            for (int i = 0; i < 500 && !NativeAudioPlayer.getInstance().isServing(); i++) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            player.togglePlayPause();
            assertTrue(player.isPlaying());
            start();

            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
            ShadowLooper.idleMainLooper();
            assertFalse(player.isPlaying());
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
            ShadowLooper.idleMainLooper();
            assertTrue(player.isPlaying());
        } finally {
            player.onDestroy();
            if (NativeAudioPlayer.getInstance() != null) NativeAudioPlayer.getInstance().stopServer();
        }
    }
}
