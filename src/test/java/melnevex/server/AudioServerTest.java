/*
 * Before each test, signs up a new user and takes the library service from SessionManager. The
 * main test grants that user book 501 and fetches the download link and chapter info with
 * arguments 501 and 2. It combines the first item of each into an AudioChapter and downloads it
 * with AudioDownloader. A Collector gathers the bytes passed to onData, and the test polls until
 * their count reaches the chapter's size. The bytes must then match that size exactly and start
 * with an MP4 file-type box. The other test shows a book that was not granted is refused with 403.
 */
package melnevex.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.audio.AudioChapterInfo;
import melnevex.lib.ookbeeme.service.audio.AudioFileInfo;
import melnevex.lib.ookbeeme.service.audio.LibraryService;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.player.download.AudioDownloader;
import melnevex.lib.v3.audio.player.download.DownloadListener;

/** An audio book's chapters from the stand-in audio library, and a chapter file downloaded over https and decrypted. */
@RunWith(RobolectricTestRunner.class)
public class AudioServerTest {

    private ApiSpiceService spice;
    private String email;
    private AccessToken token;
    private LibraryService library;

    @Before
    public void start() throws Exception {
        spice = ServerCalls.startSpice();
        email = ServerCalls.newEmail();
        token = ServerCalls.signUpAndIn(spice, email);
        // All library calls below go through this service, authenticated with the token from
        // signUpAndIn.
        library = SessionManager.getInstance().getService().getUserService();
    }

    @After
    public void stop() {
        spice.shouldStop();
    }

    @Test
    public void ownedBooksChapterDownloadsAndDecryptsWithTheServersKeyPartToM4a() throws Exception {
        // The grant hook gives this e-mail ownership of code 501; without it the link request is
        // refused, as the other test shows for 503.
        ServerCalls.control("grant", "{\"email\":\"" + email + "\",\"code\":\"501\"}");
        // Only the first item of each list is used to build the chapter.
        AudioFileInfo file = ServerCalls.ok(spice, library.getDownloadLink(token, 501, 2)).getData().getItems().get(0);
        AudioChapterInfo info = ServerCalls.ok(spice, library.getChapters(token, 501, 2)).getData().getItems().get(0);
        final AudioChapter chapter = new AudioChapter(file, info);
        assertEquals("Arrival", chapter.getTitle());

        AudioDownloader track = new AudioDownloader(chapter, RuntimeEnvironment.getApplication());
        final ByteArrayOutputStream plain = new ByteArrayOutputStream();
        track.addListener(new Collector(plain));
        track.startDownload(null);
        // Data arrives from background threads; awaitTrue returns silently when it runs out of
        // time, so the size assertion below is where a short download shows up.
        ServerCalls.awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return plain.size() >= chapter.getSize();
            }
        });

        // Exactly the chapter's size, so nothing extra was appended.
        assertEquals(chapter.getSize(), plain.size());
        // Bytes 4 to 11 of an MP4 file hold "ftyp" and the major brand; finding "ftypM4A " shows
        // the bytes were decrypted audio rather than ciphertext.
        assertEquals("ftypM4A ", new String(plain.toByteArray(), 4, 8, "ISO-8859-1"));
    }

    @Test
    public void bookNotOwnedGetsNoChapterFilesOrKeys() throws Exception {
        // Code 503 was never granted to this user, so the link request is refused.
        assertEquals(403, ServerCalls.errorCode(spice, library.getDownloadLink(token, 503, 2)));
    }

    /** Gathers the decrypted stream that the player would play. */
    private static final class Collector implements DownloadListener {
        private final ByteArrayOutputStream out;

        Collector(ByteArrayOutputStream out) {
            this.out = out;
        }

        @Override
        public void onData(byte[] data) {
            // Each chunk is appended whole under the stream's lock, because onData is called off
            // the test thread.
            synchronized (out) {
                out.write(data, 0, data.length);
            }
        }

        /**
         * The other callbacks are ignored, because the test checks only the bytes.
         */
        @Override public void onStreamStart() { }
        @Override public void onComplete() { }
        @Override public void onProgress(AudioDownloader track, int progress) { }
        @Override public void onBufferUpdate(int value) { }
        @Override public void onStreamReady() { }
        @Override public void onPaused() { }
        @Override public void onCancelled() { }
        @Override public void onError() { }
    }
}
