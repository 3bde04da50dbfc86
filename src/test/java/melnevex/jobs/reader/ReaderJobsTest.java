package melnevex.jobs.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.RuntimeEnvironment;

import melnevex.lib.DownloadManager;
import melnevex.lib.R;
import melnevex.lib.config.AppConfig;
import melnevex.lib.download.AppSession;
import melnevex.lib.ui.ObViewerMainView;
import melnevex.lib.ui.ScrollPager;
import melnevex.lib.ui.custom.PageView;
import melnevex.lib.ui.interactive.EmbeddedVideoLayout;
import melnevex.lib.ui.interactive.VideoWidget;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;

/** The page reader on an issue the signed-in owner opens from the synced shelf. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    private String email;
    private FragmentTabs tabs;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        ShelfJobsTest.halfFreeStorage();
        email = ServerCalls.newEmail();
        ServerCalls.register(ServerCalls.startSpice(), email, "secret-1");
        ServerCalls.control("grant", "{\"email\":\"" + email + "\",\"code\":\"3003\"}");
        // and a book: an empty book shelf hides its page and cancels its sync, and a cancel that meets a result already
        // being delivered makes RequestTask.finishResult throw on the background thread (first commit)
        ServerCalls.control("grant", "{\"email\":\"" + email + "\",\"code\":\"1001\"}");
        ShellHost.signIn(email, "secret-1");
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        // the magazine shelf shows the title by its latest issue; a tap lists the title's issues
        ShelfJobsTest.open(tabs, "March 2015");
    }

    /** The shelf's way into the reader: a tap on the owned issue opens it. */
    private ActivityController<ObViewerMainView> open() throws Exception {
        ShelfJobsTest.open(tabs, "March 2015");
        ActivityController<ObViewerMainView> reader = Robolectric.buildActivity(ObViewerMainView.class,
                ShelfJobsTest.awaitReader(tabs).intent).setup();
        // the reader opens on the cover; the rest of the issue goes on loading
        ServerCalls.awaitTrue(() -> DownloadManager.getInstance().getCurrentTask().getPageCount() == 6);
        ShadowLooper.idleMainLooper();
        return reader;
    }

    private static ScrollPager pager(Activity reader) {
        return (ScrollPager) reader.findViewById(R.id.scroll_pager);
    }

    /** The server's record of this user (library, bookmarks, ...). */
    private org.json.JSONObject user() throws Exception {
        return ServerCalls.control("user", "{\"email\":\"" + email + "\"}");
    }

    /**
     * The page left on is kept on the server; a device without the local save point offers to resume there.
     * The reading is reported to the event tracker (opened, pages entered, viewed).
     */
    @Test
    public void lastPageIsKeptOnTheServerAndOfferedOnAnotherDevice() throws Exception {
        ActivityController<ObViewerMainView> first = open();
        pager(first.get()).scrollTo(3, false);
        ShadowLooper.idleMainLooper();
        first.get().onBackPressed();
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventAgent")) {
            events.append(item.msg).append('\n');
        }
        assertTrue(events.toString(), events.indexOf("Magazine Opened") >= 0 && events.indexOf("Page Entered") >= 0
                && events.indexOf("Magazine Viewed") >= 0 && events.indexOf("ID=3003") >= 0);
        File savePoint = new File(AppConfig.getAppDir(), AppSession.getInstance().getCurrentUser().getUserName()
                + "/magazine/3003/savePoint.ob");
        assertTrue(savePoint.exists());

        // the same account on a device that has not read this issue yet
        assertTrue(savePoint.delete());
        FreshProcess.reset();
        DownloadManager.getInstance().init(tabs, new Handler(Looper.getMainLooper())); // as FragmentTabs does at its start
        ObViewerMainView second = open().get();
        ServerCalls.awaitTrue(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog resume = ShadowDialog.getLatestDialog();
        resume.findViewById(melnevex.lib.R.id.buttonFirst).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager(second).getCurrentPage());
    }

    /** A page marked in the reader is kept as a bookmark on the server. */
    @Test
    public void bookmarkIsSyncedToTheServer() throws Exception {
        ObViewerMainView reader = open().get();
        pager(reader).scrollTo(2, false);
        ShadowLooper.idleMainLooper();
        reader.findViewById(R.id.mask_button).performClick();
        ServerCalls.awaitTrue(() -> user().getInt("bookmarks") == 1);
        assertEquals(1, user().getInt("bookmarks"));
    }

    /** The reader shows the download's progress while the issue loads and drops it once all pages are in. */
    @Test
    public void downloadProgressEndsWhenTheIssueIsComplete() throws Exception {
        ObViewerMainView reader = open().get();
        ServerCalls.awaitTrue(() -> reader.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        assertEquals(View.GONE, reader.findViewById(R.id.progress_layout).getVisibility());
    }

    /** A reader that a new process brings back, with no issue loading any more, closes instead of crashing. */
    @Test
    public void readerBroughtBackWithoutItsIssueCloses() throws Exception {
        ShelfJobsTest.open(tabs, "March 2015");
        Intent intent = ShelfJobsTest.awaitReader(tabs).intent;
        FreshProcess.reset();
        assertTrue(Robolectric.buildActivity(ObViewerMainView.class, intent).create().get().isFinishing());
    }

    /** Brightness (never below 10 of 255), orientation lock and colour mode from the reader's toolbar. */
    @Test
    public void brightnessOrientationLockAndColourMode() throws Exception {
        ObViewerMainView reader = open().get();
        SeekBar brightness = (SeekBar) reader.findViewById(R.id.seek_brightness);
        brightness.setProgress(5);
        assertEquals(10 / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001f);

        reader.findViewById(R.id.btn_orientation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        reader.findViewById(R.id.btn_orientation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, reader.getRequestedOrientation());

        reader.findViewById(R.id.btn_change_mode).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View sepia = ShelfJobsTest.find(menu, "Sepia");
        while (!sepia.hasOnClickListeners()) {
            sepia = (View) sepia.getParent();
        }
        sepia.performClick();
        assertEquals("sepia mode", ShadowToast.getTextOfLatestToast());
    }

    /** A tap at the right edge of the page turns to the next page, one at the left edge back to the previous. */
    @Test
    public void edgeTapsTurnThePage() throws Exception {
        ObViewerMainView reader = open().get();
        pager(reader).scrollTo(3, false);
        ShadowLooper.idleMainLooper();
        tapAt(reader, 0.95f);
        assertEquals(4, pager(reader).getCurrentPage());
        tapAt(reader, 0.05f);
        assertEquals(3, pager(reader).getCurrentPage());
        pager(reader).scrollTo(1, false);
        ShadowLooper.idleMainLooper();
        tapAt(reader, 0.05f);
        assertEquals(0, pager(reader).getCurrentPage());
    }

    /** A single tap half-way down the shown page, at that share of its width. */
    private static void tapAt(ObViewerMainView reader, float across) throws Exception {
        Field active = ObViewerMainView.class.getDeclaredField("activeView");
        active.setAccessible(true);
        View image = ((PageView) active.get(reader)).getPageImage();
        float x = image.getWidth() * across;
        float y = image.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** A tap on the page outside its image widget plays the page's embedded video in place. */
    @Test
    public void tapOnThePagePlaysItsEmbeddedVideo() throws Exception {
        ObViewerMainView reader = open().get();
        pager(reader).scrollTo(2, false);
        ShadowLooper.idleMainLooper();
        Field active = ObViewerMainView.class.getDeclaredField("activeView");
        active.setAccessible(true);
        PageView page = (PageView) active.get(reader);
        // the page's interactive assets arrive after it is shown
        ServerCalls.awaitTrue(() -> find(page, VideoWidget.class) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View image = page.getPageImage();
        float x = image.getWidth() / 2f;
        float y = image.getHeight() * 0.8f;
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        EmbeddedVideoLayout player = find(page, EmbeddedVideoLayout.class);
        assertNotNull("the embedded player is put on the page", player);
        VideoView video = find(player, VideoView.class);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertTrue("the downloaded clip", new File(shadowOf(video).getVideoPath()).getName().startsWith("stir.")
                && new File(shadowOf(video).getVideoPath()).length() > 0);
    }

    /** Sharing the page by e-mail hands the mail app the page image and the item's web link. */
    @Test
    public void sharingThePageByMailSendsItsImageAndLink() throws Exception {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.email";
        mail.activityInfo.name = "com.example.email.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), mail);
        ObViewerMainView reader = open().get();
        pager(reader).scrollTo(1, false);
        ShadowLooper.idleMainLooper();

        reader.findViewById(R.id.btn_email).performClick();
        final ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
        ServerCalls.awaitTrue(() -> (chooser[0] = shadowOf(reader).getNextStartedActivityForResult()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].intent.getAction()));
        Intent send = chooser[0].intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.email", send.getPackage());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("|P. 1 in Weekend Kitchen") && text.contains("http://www.bookstore.example/"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(image.getPath()).length() > 0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
