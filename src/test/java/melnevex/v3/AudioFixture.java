/*
 * Builds audio books for tests. It points app storage at the test's files directory and creates a
 * fresh audio database. It then writes each chapter, encrypted with AES in ECB mode without
 * padding under CONTENT_KEY, to the cache file that AudioDownloadInfo names for it. setUp has to
 * run before book so that the cache files and the database land in that storage. audio gives
 * plaintext whose length is a multiple of 1024, which NoPadding accepts because 1024 is a multiple
 * of AES's 16-byte block.
 */
package melnevex.v3;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import melnevex.lib.config.AppConfig;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.audio.AudioLibraryInfo;
import melnevex.lib.v3.audio.AudioBook;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.model.ObAudioDatabaseHelper;
import melnevex.lib.v3.audio.model.ObAudioDatabaseManager;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.download.AudioDownloadInfo;
import melnevex.lib.v3.audio.player.download.AudioDownloader;

/** Audio books for the tests: chapters encrypted as a server would, with the key scheme of AudioDownloader. */
public final class AudioFixture {

    /**
     * 16 bytes, an AES-128 key; book encrypts every chapter with it.
     */
    public static final byte[] CONTENT_KEY = "0123456789abcdef".getBytes();

    private AudioFixture() {
    }

    /** Storage under the test's files dir and a fresh audio database. */
    public static void setUp(Context context) throws Exception {
        AppSession.init();
        AppConfig.appFolderName = "test";
        // The app reads its storage root from a private file named storage. Writing the files dir
        // there before loadStorage puts storage under the test's files dir.
        FileOutputStream out = context.openFileOutput("storage", Context.MODE_PRIVATE);
        out.write(context.getFilesDir().getAbsolutePath().getBytes());
        out.close();
        AppConfig.loadStorage(context);
        ObAudioDatabaseManager.getInstance(context).setHelper(new ObAudioDatabaseHelper(context, ObAudioDatabaseManager.DATABASE_NAME));
    }

    /** Zero-padded to a multiple of 1024, as the server stores it. */
    public static byte[] audio(int length, long seed) {
        // Rounds up to a multiple of 1024. Length 16 gives (16 + 1023) / 1024 * 1024 = 1024,
        // length 1024 stays 1024, and length 0 gives an empty array.
        byte[] plain = new byte[(length + 1023) / 1024 * 1024];
        byte[] data = new byte[length];
        new Random(seed).nextBytes(data);
        // Bytes past length stay zero. The same seed always yields the same bytes.
        System.arraycopy(data, 0, plain, 0, length);
        return plain;
    }

    /** The server's part k1 of a chapter key: key XOR the app's part. */
    public static String serverPart(byte[] key) {
        // XOR is its own inverse, so the app can get the key back by XORing k1 with its part. part
        // must be at least as long as key, or the loop runs past its end.
        byte[] part = Base64.getDecoder().decode(AudioDownloader.KEY_PART);
        byte[] k1 = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            k1[i] = (byte) (key[i] ^ part[i]);
        }
        return Base64.getEncoder().encodeToString(k1);
    }

    /** Makes the book current, with each chapter's encrypted file complete in the chapter cache. */
    public static AudioBook book(int bookId, String k1, byte[]... chapters) throws Exception {
        String[] parts = new String[chapters.length];
        // Every chapter gets the same k1.
        java.util.Arrays.fill(parts, k1);
        return book(bookId, parts, chapters);
    }

    static AudioBook book(int bookId, String[] k1, byte[]... chapters) throws Exception {
        AudioBook book = new AudioBook(new AudioLibraryInfo(new ObAudioUserData(bookId, 1)));
        book.activate();
        List<AudioChapter> list = new ArrayList<AudioChapter>();
        // ECB with NoPadding encrypts each 16-byte block on its own and keeps the length
        // unchanged. That is why setSize can record the plaintext length.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CONTENT_KEY, "AES"));
        for (int i = 0; i < chapters.length; i++) {
            // Chapters are numbered from 1, in the order they are passed.
            AudioChapter chapter = new AudioChapter(i + 1, "https://audio.example/files/ch0" + (i + 1) + ".m4a?sig=x", k1[i]);
            chapter.setTitle("Chapter title " + (i + 1));
            chapter.setDuration(3);
            chapter.setSize(chapters[i].length);
            // The file goes where AudioDownloadInfo looks for this chapter's cache, so it counts
            // as downloaded in full.
            File file = new AudioDownloadInfo(chapter).getCacheFile();
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(cipher.doFinal(chapters[i]));
            out.close();
            list.add(chapter);
        }
        book.setChapters(list);
        return book;
    }
}
