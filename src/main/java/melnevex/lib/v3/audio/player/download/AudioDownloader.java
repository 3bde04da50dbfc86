package melnevex.lib.v3.audio.player.download;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.AudioDecryptor;
import melnevex.lib.v3.audio.DecryptListener;
import melnevex.lib.v3.audio.player.MusicService;

/**
 * A chapter of the playlist as a track: it downloads the chapter's encrypted file through the shared
 * {@link melnevex.lib.v3.audio.AudioDownloader} (one download at a time, resumed with Range) and
 * decrypts it with its task, an {@link AudioDecryptor}, whose chunks go to the listeners (the
 * player's stream buffer).
 */
public class AudioDownloader extends AudioDownloadInfo {

    /**
     * The app's part of every chapter key. A chapter's AES key is base64decode(k1) XOR
     * base64decode(KEY_PART), byte by byte over the length of k1 (16, 24 or 32 bytes: AES-128/192/256),
     * where k1 is the part the server gives an owner per chapter ("k1" of /library/&lt;id&gt;/download).
     * KEY_PART is 32 bytes, the ASCII text "melnevex-audio-chapter-key-part!". A server encrypts a
     * chapter (m4a) with its content key K as AES/ECB/NoPadding after padding it with zero bytes to a
     * multiple of 1024, and sends k1 = base64(K[i] XOR KEY_PART[i]). Without k1 the file cannot be
     * decrypted.
     */
    public static final String KEY_PART = "bWVsbmV2ZXgtYXVkaW8tY2hhcHRlci1rZXktcGFydCE=";

    public interface UiDispatcher {
        void dispatch(Runnable runnable);
    }

    private final ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
    private UiDispatcher uiDispatcher;
    private Activity activity;
    private AudioDecryptor task;

    public AudioDownloader(AudioChapter chapter, Context context) {
        super(chapter);
    }

    public long getExpectedLength() {
        return chapter.getSize();
    }

    public long getTotalSize() {
        return chapter.getSize();
    }

    /**
     * The download is complete once the file holds the chapter's size.
     */
    public boolean isComplete() {
        return file.length() >= getExpectedLength();
    }

    public int getProgress() {
        return getExpectedLength() <= 0 ? 0 : (int) (file.length() * 100 / getExpectedLength());
    }

    public InputStream openInputStream() throws IOException {
        return file.exists() ? new FileInputStream(file) : null;
    }

    /**
     * The decrypt task of the current stream, made on first use.
     */
    public synchronized AudioDecryptor getTask() {
        if (task == null) {
            file.getParentFile().mkdirs();
            final AudioDecryptor newTask = new AudioDecryptor(chapter.getMkey(), KEY_PART, file, file, this);
            newTask.addListener(new DecryptListener() {
                @Override
                public void onStopped() {
                    if (newTask == task) {
                        for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                            listener.onCancelled();
                        }
                    }
                }

                @Override
                public void onCompleted() {
                    if (newTask == task) {
                        for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                            listener.onStreamReady();
                        }
                    }
                }

                @Override
                public void onError() {
                    if (newTask == task) {
                        for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                            listener.onError();
                        }
                    }
                }

                @Override
                public void onData(byte[] data) {
                    // A stopped task's last chunk must not reach the stream of its successor.
                    if (newTask == task) {
                        int buffered = getExpectedLength() <= 0 ? 0 : (int) ((newTask.getPosition() + data.length) * 100 / getExpectedLength());
                        for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                            listener.onData(data);
                            listener.onBufferUpdate(buffered);
                        }
                    }
                }
            });
            task = newTask;
        }
        return task;
    }

    /**
     * The track whose file the shared downloader was last prepared for.
     */
    public AudioDownloader getNextTask() {
        return melnevex.lib.v3.audio.AudioDownloader.getInstance().getPendingSource();
    }

    public melnevex.lib.v3.audio.AudioDownloader getCurrentDownload() {
        return melnevex.lib.v3.audio.AudioDownloader.getInstance();
    }

    public void addUiDispatcher(UiDispatcher dispatcher, Activity activity) {
        this.uiDispatcher = dispatcher;
        this.activity = activity;
    }

    public void addListener(DownloadListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Starts this track's stream: the listeners load the track (the player decrypts a complete file
     * at once), then, if the file is not complete, a fresh task decrypts it while it downloads.
     */
    public void startDownload(MusicService service) {
        stopTask();
        synchronized (this) {
            task = null;
        }
        for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
            listener.onStreamStart();
        }
        if (getTask().isComplete()) {
            for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                listener.onComplete();
            }
            return;
        }
        getTask().start();
        if (service == null || service.isNetworkAvailable()) {
            download();
        }
    }

    /**
     * Restarts download and decryption, the task going on from its position.
     */
    public void resumeDownload() {
        long position = getTask().getPosition();
        stopTask();
        synchronized (this) {
            task = null;
        }
        getTask().setPosition(position);
        getTask().start();
        download();
    }

    /**
     * Downloads this track in the background (no decryption).
     */
    public void startNextAudio() {
        download();
    }

    public void pauseDownload() {
        melnevex.lib.v3.audio.AudioDownloader.getInstance().stop();
    }

    /**
     * Stops the shared downloader's running download and silences its listeners; its file stays,
     * to be resumed.
     */
    public void prefetch() {
        melnevex.lib.v3.audio.AudioDownloader engine = melnevex.lib.v3.audio.AudioDownloader.getInstance();
        engine.stop();
        engine.clearListeners();
    }

    public synchronized void stopTask() {
        if (task != null) {
            task.stop();
        }
    }

    /**
     * Makes this track hear the shared downloader again (its progress while another chapter downloads).
     */
    public void attachListener() {
        melnevex.lib.v3.audio.AudioDownloader engine = melnevex.lib.v3.audio.AudioDownloader.getInstance();
        engine.removeListener(engineListener);
        engine.addListener(engineListener);
    }

    private void download() {
        try {
            melnevex.lib.v3.audio.AudioDownloader engine = melnevex.lib.v3.audio.AudioDownloader.getInstance();
            engine.prepare(new URL(chapter.getFileUrl()), this);
            engine.switchListener(engineListener);
            engine.startDownload(true);
        } catch (Exception e) {
            e.printStackTrace();
            for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                listener.onError();
            }
        }
    }

    private boolean isOwnFile(melnevex.lib.v3.audio.AudioDownloader downloader) {
        return downloader.getFile() != null && downloader.getFile().getAbsolutePath().equals(file.getAbsolutePath());
    }

    private void dispatch(Runnable runnable) {
        if (uiDispatcher != null) {
            uiDispatcher.dispatch(runnable);
        } else if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    private final melnevex.lib.v3.audio.DownloadListener engineListener = new melnevex.lib.v3.audio.DownloadListener() {
        @Override
        public void onError(melnevex.lib.v3.audio.AudioDownloader downloader, int responceCode) {
            if (isOwnFile(downloader)) {
                for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                    listener.onError();
                }
            }
        }

        @Override
        public void onComplete(melnevex.lib.v3.audio.AudioDownloader downloader) {
            // A download closed by a switch to another file also ends here: only a full file counts.
            if (isOwnFile(downloader) && isComplete()) {
                for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                    listener.onComplete();
                }
            }
        }

        @Override
        public void onFailure(melnevex.lib.v3.audio.AudioDownloader downloader) {
            onError(downloader, 0);
        }

        @Override
        public void onProgress(final melnevex.lib.v3.audio.AudioDownloader downloader) {
            final int progress = downloader.getPercent();
            dispatch(new Runnable() {
                @Override
                public void run() {
                    for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                        listener.onProgress(AudioDownloader.this, progress);
                    }
                }
            });
        }

        @Override
        public void onStop(melnevex.lib.v3.audio.AudioDownloader downloader) {
            if (isOwnFile(downloader)) {
                for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
                    listener.onPaused();
                }
            }
        }
    };
}
