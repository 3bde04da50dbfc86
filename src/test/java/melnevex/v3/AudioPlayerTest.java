package melnevex.v3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.audio.player.NativeAudioPlayer;
import melnevex.lib.v3.audio.player.PlaybackActivity;
import melnevex.lib.v3.audio.player.SleepDialog;
import melnevex.lib.v3.audio.player.SpeedChangeListener;
import melnevex.lib.v3.audio.player.SpeedSelector;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private Application app;
    /**
     * Set by startService or directly by a test, and read by tearDown; it stays null in a test
     * that never creates the service.
     */
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AudioFixture.setUp(app);
    }

    @After
    public void tearDown() {
        // onDestroy runs only while MusicService.getInstance() still returns this test's service,
        // so a service that is no longer the registered instance is left alone.
        if (service != null && MusicService.getInstance() == service) {
            service.onDestroy();
        }
        // The server is stopped whenever a player instance exists, whether or not this test
        // started the service.
        if (NativeAudioPlayer.getInstance() != null) {
            NativeAudioPlayer.getInstance().stopServer();
        }
    }

    private MusicService startService() {
        // create() only runs the service's onCreate; the track is then prepared explicitly, and
        // idling the main looper runs whatever that posted.
        service = Robolectric.buildService(MusicService.class).create().get();
        service.prepareTrack(false);
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** What MediaPlayer reads from the player's local server for a chapter file. */
    private static byte[] fetch(String name) throws Exception {
        Exception last = null;
        // Polls up to 50 times, 100 ms apart (about 5 seconds), until the server reports it is
        // serving and accepts the connection; only a refused connection is retried, and any other
        // exception fails the test at once.
        for (int attempt = 0; attempt < 50; attempt++) {
            if (NativeAudioPlayer.getInstance().isServing()) {
                // Port 5001 matches the chapter URLs registered with ShadowMediaPlayer below.
                try (Socket socket = new Socket("127.0.0.1", 5001)) {
                    OutputStream out = socket.getOutputStream();
                    // A minimal HTTP/1.1 request; the read loop below keeps reading until the
                    // server closes the stream.
                    out.write(("GET /" + name + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
                    out.flush();
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    InputStream in = socket.getInputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        all.write(buf, 0, n);
                    }
                    byte[] response = all.toByteArray();
                    // ISO-8859-1 maps each byte to exactly one char, so an index in text is the
                    // same offset in response; for a reply "HTTP/1.1 200 OK\r\n\r\n" followed by
                    // the body, indexOf gives 15 and the body starts at byte 19.
                    String text = new String(response, "ISO-8859-1");
                    assertTrue(text, text.startsWith("HTTP/1.1 200 OK"));
                    int body = text.indexOf("\r\n\r\n") + 4;
                    return Arrays.copyOfRange(response, body, response.length);
                } catch (java.net.ConnectException e) {
                    last = e;
                }
            }
            Thread.sleep(100);
        }
        // The cause is the last refused connection, or null if the server never reported serving.
        throw new AssertionError("local server not serving", last);
    }

    /** The service plays a chapter through its local server, decrypted with the server's key part. */
    @Test
    public void chapterPlaysFromTheLocalServerDecryptedWithTheServersKeyPart() throws Exception {
        byte[] plain = AudioFixture.audio(5000, 1);
        // The test expects the fetched chapter to equal plain byte for byte when the key part
        // comes from CONTENT_KEY.
        AudioFixture.book(7, AudioFixture.serverPart(AudioFixture.CONTENT_KEY), plain);
        startService();

        assertArrayEquals(plain, fetch("ch01.m4a"));
    }

    @Test
    public void chapterWithAnotherKeyPartDoesNotPlayTheAudio() throws Exception {
        byte[] plain = AudioFixture.audio(5000, 2);
        // The key part is built from a different 16-byte key; the served chapter must keep plain's
        // length but not its bytes.
        AudioFixture.book(8, AudioFixture.serverPart("fedcba9876543210".getBytes()), plain);
        startService();

        byte[] served = fetch("ch01.m4a");
        assertEquals(plain.length, served.length);
        assertFalse(Arrays.equals(plain, served));
    }

    /** The service ended as soon as its chapter was prepared: what it had posted (the delayed seek) does not run. */
    @Test
    public void serviceEndedRightAfterPrepareLeavesNothingToRun() throws Exception {
        // Gives the shadow player a 3000 ms duration for the first chapter's URL, so it can be
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:5001/ch01.m4a"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioFixture.book(9, AudioFixture.serverPart(AudioFixture.CONTENT_KEY), AudioFixture.audio(3000, 9));
        startService();
        // Waiting here until the server serves keeps the looper idling below from running before
        // the chapter can be read.
        fetch("ch01.m4a");
        // Advances the virtual clock 100 ms at a time, at most 50 steps, until the service reports
        // it is prepared.
        for (int i = 0; i < 50 && !service.isPrepared(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(service.isPrepared());
        service.onDestroy();

        // Runs anything still posted after onDestroy; the test passes as long as nothing thrown
        // here escapes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A book whose chapters last the given milliseconds, its first chapter prepared and playing. */
    private MediaPlayer playFirstChapter(int bookId, int durationMillis, int chapters) throws Exception {
        byte[][] audio = new byte[chapters][];
        for (int i = 0; i < chapters; i++) {
            audio[i] = AudioFixture.audio(3000, bookId + i);
            // Chapter i gets the URL ch0(i+1).m4a, so chapters 1 to 9 map to ch01.m4a to ch09.m4a,
            // each with the same duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:5001/ch0" + (i + 1) + ".m4a"),
                    new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        }
        AudioFixture.book(bookId, AudioFixture.serverPart(AudioFixture.CONTENT_KEY), audio);
        startService();
        fetch("ch01.m4a");
        // Two virtual seconds let the first chapter finish preparing before its data source is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MediaPlayer player = service.getPlayer();
        assertEquals(DataSource.toDataSource("http://127.0.0.1:5001/ch01.m4a"), shadowOf(player).getDataSource());
        // From prepared and not playing, the toggle is expected to start playback.
        service.togglePlayPause();
        assertTrue(service.isPlaying());
        return player;
    }

    /** The player screen, bound to the running service, and its sleep timer dialog. */
    private ListView sleepOptions() {
        // Binding to MusicService hands the activity this test's service; the spice service is
        // bound as well, and unbinding is set not to call onServiceDisconnected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MusicService.class),
                new ComponentName(app, MusicService.class), service.onBind(new Intent()));
        JacksonSpringAndroidSpiceService spice = Robolectric.buildService(JacksonSpringAndroidSpiceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JacksonSpringAndroidSpiceService.class), spice.onBind(new Intent()));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // setup() takes the activity through create, start and resume before the dialog is built
        // on it.
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        new SleepDialog(activity, service, activity).build();
        // The sleep dialog is the latest dialog shown, and its options list is returned for
        // clicking.
        return (ListView) ShadowDialog.getLatestDialog().findViewById(melnevex.lib.R.id.dialogList);
    }

    /** Auto-next. */
    @Test
    public void finishedChapterAdvancesToTheNextOneInChapterOrder() throws Exception {
        MediaPlayer player = playFirstChapter(9, 3000, 3);
        // Four seconds pass the 3000 ms end of the first chapter, so completion has had time to
        // move to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals(1, service.getChapterIndex());
        // The second chapter is fetched first so its server response is ready before the player's
        // source is checked.
        fetch("ch02.m4a");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(DataSource.toDataSource("http://127.0.0.1:5001/ch02.m4a"), shadowOf(player).getDataSource());
    }

    /** Sleep timer. */
    @Test
    public void sleepTimerPausesPlaybackWhenItRunsOut() throws Exception {
        // A 120-second chapter cannot end during the 31 seconds idled below, so only the timer can
        // pause it.
        playFirstChapter(11, 120000, 1);
        shadowOf(sleepOptions()).performItemClick(1); // 30 secs

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(service.isPlaying());
        // 20 + 11 = 31 seconds, one past the 30-second timer, so playback must now be paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(service.isPlaying());
    }

    @Test
    public void sleepAtEndOfChapterStopsInsteadOfAdvancing() throws Exception {
        playFirstChapter(12, 3000, 2);
        shadowOf(sleepOptions()).performItemClick(7); // End of chapter

        // As in the auto-next test, four seconds pass the end of a 3000 ms chapter, but with this
        // option the index stays 0 and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, service.getChapterIndex());
        assertFalse(service.isPlaying());
    }

    /** Playback speed. */
    @Test
    public void speedListSetsThePlayersSpeedAndMarksIt() throws Exception {
        AudioFixture.book(10, "");
        // No chapter needs to be prepared here, so the service is only created, without
        // startService's prepare step.
        service = Robolectric.buildService(MusicService.class).create().get();
        // A one-element array lets the anonymous listener store the label, since a captured local
        // must be effectively final.
        final String[] label = new String[1];
        SpeedSelector selector = new SpeedSelector(app, service, new SpeedChangeListener() {
            @Override
            public void onSpeedSelected(String speed) {
                label[0] = speed;
            }
        });
        selector.setUp();
        selector.show();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(melnevex.lib.R.id.speedList);

        // Row 4 is expected to select 2.0x, both on the service and in the label passed to the
        // listener.
        shadowOf(list).performItemClick(4);

        assertEquals(2.0f, service.getSpeed(), 0f);
        assertEquals("2.0x", label[0]);
        // The check icon is visible on the selected row only; row 1 stands for an unselected one.
        assertEquals(View.VISIBLE, list.getAdapter().getView(4, null, list).findViewById(melnevex.lib.R.id.checkIcon).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(melnevex.lib.R.id.checkIcon).getVisibility());
    }
}
