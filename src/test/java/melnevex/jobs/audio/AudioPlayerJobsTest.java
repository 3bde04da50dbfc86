package melnevex.jobs.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static melnevex.jobs.audio.AudioApp.await;
import static melnevex.jobs.audio.AudioApp.shown;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.v3.audio.AudioBook;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.audio.player.NativeAudioPlayer;
import melnevex.lib.v3.audio.player.PlaybackActivity;
import melnevex.lib.v3.audio.player.download.AudioDownloadInfo;
import melnevex.libv3.R;
import melnevex.libv3.ui.audio.AudioLibraryFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.server.AppTasks;
import melnevex.server.ServerCalls;
import melnevex.shell.ShellHost;

/** Section I (audio books), the listening side: audio shelf, chapters, player. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerJobsTest {

    private ActivityController<FragmentTabs> tabsController;
    private FragmentTabs tabs;
    private ServiceController<MusicService> serviceController;
    private MusicService service;
    private String email;

    @Before
    public void setUp() throws Exception {
        ShellHost.bindSpiceService();
        ShellHost.calibrated();
        AppTasks.signOut();
        email = ShellHost.signUpAndIn();
        ServerCalls.control("grant", "{\"email\":\"" + email + "\",\"code\":\"501\"}");
    }

    /**
     * The audio shelf (library tab, its audio page) once it shows the owned book and has stopped reloading: each of the
     * start's syncs refills the shelf's lists, and a tap while they are refilled is lost (the item click reads them by
     * position). Stopped: the same filled item list for 2 s.
     */
    private GridView audioShelf() throws Exception {
        Object[] last = {null};
        int[] steady = {0};
        await(() -> {
            AudioLibraryFragment shelf = shown(tabs, AudioLibraryFragment.class);
            List<?> items = shelf == null ? null : (List<?>) field(shelf, "libraryItems");
            steady[0] = items != null && items == last[0] && !items.isEmpty() ? steady[0] + 1 : 0;
            last[0] = items;
            return steady[0] >= 200 && shelfGrid() != null && shelfGrid().getCount() > 0;
        });
        return shelfGrid();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private GridView shelfGrid() {
        AudioLibraryFragment shelf = shown(tabs, AudioLibraryFragment.class);
        return shelf == null || shelf.getView() == null ? null : (GridView) shelf.getView().findViewById(R.id.grid_view);
    }

    /** The owned audio book on the shelf, tapped, fetches its chapters and opens the player. */
    @Test
    public void audioShelfOpensTheOwnedBookInThePlayer() throws Exception {
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        audioShelf().performItemClick(null, 0, 0);
        await(() -> shadowOf(tabs).peekNextStartedActivity() != null);

        assertEquals(PlaybackActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        assertEquals(501, AudioBook.getCurrent().getBookId());
        assertEquals(3, AudioBook.getCurrent().getChapters().size());
        assertEquals("Arrival", AudioBook.getCurrent().getChapters().get(0).getTitle());
    }

    /** A stored chapter that the server no longer lists (the book was re-edited) is left as stored: the player still opens. */
    @Test
    public void reopenedBookWithAChapterTheServerNoLongerLists() throws Exception {
        tabsController = Robolectric.buildActivity(FragmentTabs.class, new Intent(Intent.ACTION_MAIN)).setup();
        tabs = tabsController.get();
        audioShelf().performItemClick(null, 0, 0);
        await(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        shadowOf(tabs).getNextStartedActivity();
        tabsController.pause().resume(); // back from the player
        int userId = SessionManager.getInstance().getSession().getAccount().getUser().getUserId();
        ObAudioChapterData stored = ObAudioUserData.find(userId, 501, tabs).getChapters(tabs).get(2);
        stored.setChapter(99);
        stored.save(tabs);

        audioShelf().performItemClick(null, 0, 0);
        await(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertEquals(PlaybackActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    /** The book last played is removed from the shelf: the book left on it still opens. */
    @Test
    public void playedBookRemovedFromTheShelfLeavesTheOtherPlayable() throws Exception {
        ServerCalls.control("grant", "{\"email\":\"" + email + "\",\"code\":\"502\"}");
        tabsController = Robolectric.buildActivity(FragmentTabs.class, new Intent(Intent.ACTION_MAIN)).setup();
        tabs = tabsController.get();
        await(() -> shelfGrid() != null && shelfGrid().getCount() == 2);
        audioShelf().performItemClick(null, 1, 1);
        await(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        shadowOf(tabs).getNextStartedActivity();
        tabsController.pause().resume(); // back from the player

        GridView shelf = audioShelf();
        shelf.getOnItemLongClickListener().onItemLongClick(shelf, null, 1, 1);
        shelf.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonFirst).performClick();
        shown(tabs, AudioLibraryFragment.class).getView().findViewById(R.id.cancel_button).performClick();
        await(() -> shelfGrid().getCount() == 1);

        audioShelf().performItemClick(null, 0, 0);
        await(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertEquals(PlaybackActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    /** An owned book's detail offers "open in library", which fetches link and chapters and starts the player. */
    @Test
    public void detailOfAnOwnedBookStartsListening() throws Exception {
        tabs = ShellHost.startMain(new Intent(Intent.ACTION_MAIN));
        audioShelf();
        View detail = AudioApp.openFeaturedBook(tabs, 2).getView();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.library_button).getVisibility());

        detail.findViewById(R.id.library_button).performClick();
        await(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertEquals(PlaybackActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        assertEquals(501, AudioBook.getCurrent().getBookId());
        assertEquals(3, AudioBook.getCurrent().getChapters().size());
    }

    @After
    public void stopPlayer() {
        AppTasks.signOut();
        AppConfig.syncActive = false;
        if (service != null && MusicService.getInstance() == service) {
            service.onDestroy();
        }
        if (NativeAudioPlayer.getInstance() != null) {
            NativeAudioPlayer.getInstance().stopServer();
        }
    }

    /**
     * The player the shelf starts for the owned book, with its MusicService: the host's part, as for
     * RoboSpice, is to create the service and hand its binder to bindService, and to deliver startService.
     */
    private PlaybackActivity openPlayer() throws Exception {
        int[] seconds = {4, 3, 3};
        for (int i = 0; i < seconds.length; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:5001/" + (i + 1) + ".m4a"),
                    new ShadowMediaPlayer.MediaInfo(seconds[i] * 1000, 0));
        }
        tabsController = Robolectric.buildActivity(FragmentTabs.class, new Intent(Intent.ACTION_MAIN)).setup();
        tabs = tabsController.get();
        audioShelf().performItemClick(null, 0, 0);
        await(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        tabsController.pause();
        Intent started = shadowOf(tabs).getNextStartedActivity();

        Application app = RuntimeEnvironment.getApplication();
        Intent serviceIntent = new Intent(app, MusicService.class);
        serviceController = Robolectric.buildService(MusicService.class, serviceIntent).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, MusicService.class), service.onBind(serviceIntent));
        PlaybackActivity player = Robolectric.buildActivity(PlaybackActivity.class, started).setup().get();
        serviceController.startCommand(0, 1);
        return player;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The player screen shows the book and chapter; play starts the chapter, next moves to the following one. */
    @Test
    public void playerScreenPlaysAndSkips() throws Exception {
        PlaybackActivity player = openPlayer();
        await(() -> service.isPrepared());
        assertEquals("The Quiet Harbour (audio)", text(player, R.id.title_text));
        assertEquals("Arrival", text(player, R.id.chapter_name_text));

        player.findViewById(R.id.play_button).performClick();
        await(() -> service.isPlaying());
        assertTrue(service.isPlaying());
        player.findViewById(R.id.next_button).performClick();
        await(() -> "The Ferry".equals(text(player, R.id.chapter_name_text)));
        assertEquals(1, service.getChapterIndex());
        assertEquals("The Ferry", text(player, R.id.chapter_name_text));
    }

    /** On the loaded chapter (4 s) the seek bar lands where it is let go, +30 s a second before the end. */
    @Test
    public void seekBarAndSkipForwardLandWhereTheyPoint() throws Exception {
        PlaybackActivity player = openPlayer();
        SeekBar bar = (SeekBar) player.findViewById(R.id.progress_bar);
        // the whole chapter loaded before play (it loads in real time, while the chapter plays on the test's clock)
        await(() -> service.isPrepared() && service.getPlayer().getBufferedLength() == service.getPlayer().getTrack().getExpectedLength());
        player.findViewById(R.id.play_button).performClick();
        // playing, the bar's buffer at its end
        await(() -> service.isPlaying() && bar.getMax() == 4 && bar.getSecondaryProgress() == 4);

        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(2, service.getCurrentPositionSeconds());

        player.findViewById(R.id.forward_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, service.getCurrentPositionSeconds());
    }

    /** While listening, the chapter list switches to the chapter picked. */
    @Test
    public void chapterListSwitchesChapter() throws Exception {
        PlaybackActivity player = openPlayer();
        await(() -> service.isPrepared());
        player.findViewById(R.id.play_button).performClick();
        player.findViewById(R.id.chapter_list_button).performClick();
        ListView chapters = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogList);
        assertEquals(3, chapters.getAdapter().getCount());
        assertEquals("00:03", ((TextView) chapters.getAdapter().getView(1, null, chapters).findViewById(R.id.chapterDuration)).getText().toString());

        shadowOf(chapters).performItemClick(1);
        await(() -> "The Ferry".equals(text(player, R.id.chapter_name_text)));
        assertEquals("The Ferry", text(player, R.id.chapter_name_text));
        assertEquals(1, service.getChapterIndex());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The player's menu shares the book on Twitter with the share link the server gives. */
    @Test
    public void shareFromThePlayer() throws Exception {
        PlaybackActivity player = openPlayer();
        await(() -> service.isPrepared());
        player.findViewById(R.id.menu_button).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        shadowOf(menu).performItemClick(1); // Share
        shadowOf(menu).performItemClick(2); // Twitter
        await(() -> shadowOf(player).peekNextStartedActivity() != null);

        Intent tweet = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("com.twitter.android", tweet.getPackage());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT), tweet.getStringExtra(Intent.EXTRA_TEXT).endsWith("/audio/501"));
    }

    /** A connection regained in the player resumes the current chapter's cut-off download. */
    @Test
    public void reconnectResumesTheChapterDownload() throws Exception {
        PlaybackActivity player = openPlayer();
        await(() -> service.isPrepared());
        player.findViewById(R.id.chapter_list_button).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogList)).performItemClick(2);
        await(() -> service.getChapterIndex() == 2 && service.isPrepared());
        File chapter = ((AudioDownloadInfo) service.getPlayers().get(2)).getFile();
        long size = chapter.length();
        new RandomAccessFile(chapter, "rw").setLength(0); // what the lost connection left of the download

        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        player.sendBroadcast(new Intent(change).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        player.sendBroadcast(change);
        await(() -> chapter.length() == size);
        assertEquals(size, chapter.length());
    }

    /**
     * A chapter heard online stays stored after the player's service has ended; later, without a network, the
     * shelf offers the book offline and the player gets the stored chapters.
     */
    @Test
    public void offlineListeningAfterTheServiceEnded() throws Exception {
        PlaybackActivity player = openPlayer();
        int userId = SessionManager.getInstance().getSession().getAccount().getUser().getUserId();
        await(() -> ObAudioUserData.find(userId, 501, tabs).getDownloadedChapters(tabs).size() > 0);
        File chapter = ((AudioDownloadInfo) service.getPlayers().get(0)).getFile();
        await(() -> chapter.length() == AudioBook.getCurrent().getChapters().get(0).getSize()); // the whole chapter stored
        player.finish();
        serviceController.destroy(); // the app stops the service on exit; the system then destroys it
        tabsController.resume();

        deleteAll(new File(tabs.getCacheDir(), "robospice-cache")); // the link and chapter answers are cached 10 min
        ConnectivityManager network = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        audioShelf().performItemClick(null, 0, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(tabs).peekNextStartedActivity() != null);

        assertEquals(PlaybackActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Arrival", AudioBook.getCurrent().getChapters().get(0).getTitle());
        assertEquals(AudioBook.getCurrent().getChapters().get(0).getSize(), chapter.length());
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }
}
