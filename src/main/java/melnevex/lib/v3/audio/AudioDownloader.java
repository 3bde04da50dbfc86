/*
 * Downloads one file at a time over HTTPS into a local file and reports progress, completion,
 * errors and stops to DownloadListener objects. When part of the file already exists, it resumes
 * with an HTTP Range header. One shared instance is used. prepare records the URL and the
 * player.download.AudioDownloader that supplies the file and total size. switchListener makes that
 * pending source current with a new listener. startDownload or resume posts downloadTask to
 * DownloadManager's background handler. The connection, streams, offset and flags are shared
 * between the calling thread and that task.
 */
package melnevex.lib.v3.audio;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import melnevex.lib.DownloadManager;

public class AudioDownloader {

    private URL url;
    private File file;
    private long offset;
    private long totalSize;
    private boolean downloading = false;
    private boolean finished = false;
    private int bufferSize = 1024;
    private ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
    /**
     * pendingSource is the one last given to prepare. currentSource is the one in use, updated by
     * switchListener, or by startDownload while it is still null.
     */
    private melnevex.lib.v3.audio.player.download.AudioDownloader currentSource, pendingSource;
    private static AudioDownloader instance;
    private HttpsURLConnection connection;
    private InputStream inputStream;
    private FileOutputStream outputStream;
    private byte[] buffer;
    private boolean stopRequested = false;
    private long existingLength = 0;
    /**
     * When false, notifyError and notifyFailure stay silent; startDownload sets it false whenever
     * the current source differs from the pending one.
     */
    private boolean notifying = true;

    private AudioDownloader() {

    }

    /**
     * Synchronized so that concurrent first calls still share a single instance.
     */
    public static synchronized AudioDownloader getInstance() {
        if (instance == null) {
            instance = new AudioDownloader();
        }
        return instance;
    }

    /**
     * Also caches the length in existingLength, which downloadTask uses for the Range header, so
     * calling this moves the resume point.
     */
    public long getFileLength() {
        this.existingLength = file.length();
        return this.existingLength;
    }

    private void closeStreams() {
        try {
            downloading = false;
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            // If no connection has been opened yet, disconnect throws NullPointerException, and
            // the empty catch absorbs it along with any close errors.
            connection.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Must run before startDownload, which reads file, and before the task runs, since the task
     * reads url; neither is null-checked.
     */
    public void prepare(URL url, melnevex.lib.v3.audio.player.download.AudioDownloader downloader) {
        this.url = url;
        pendingSource = downloader;
        this.file = pendingSource.getFile();
        this.totalSize = pendingSource.getTotalSize();
    }

    /**
     * closeStreams sets downloading to false, so a following startDownload for the same source is
     * not skipped as already running.
     */
    public void switchListener(DownloadListener listener) {
        closeStreams();
        clearListeners();
        addListener(listener);
        currentSource = pendingSource;
    }

    public void notifyStopped() {
        for (DownloadListener listener : listeners) {
            listener.onStop(this);
        }
    }

    public void resume() {
        startDownload(true);
    }

    public void startDownload(boolean resume) {
        if (currentSource == null) {
            currentSource = pendingSource;
        }
        // changed is true while a newer prepare has not been adopted through switchListener; in
        // that case errors and failures go unreported.
        boolean changed = !(currentSource == pendingSource);
        if (!changed) {
            if (downloading) {
                Log.d("snuxker.Audio", "noting to do coz same file is downloading");
                return;
            }
            notifying = true;
        } else {
            notifying = false;
        }
        Log.d("LYu.Audio", "onDownloading");
        downloading = true;
        stopRequested = true;
        stopRequested = false;
        existingLength = 0;
        // Example: an existing 5000-byte file with resume true keeps offset 5000 and later sends
        // Range bytes=5000-. With resume false, the file is deleted and the download restarts at
        // 0.
        if (file.exists()) {
            existingLength = file.length();
            offset = existingLength;
            if (!resume) {
                file.delete();
                existingLength = 0;
                offset = 0;
            }
        } else {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Drops the old connection and any queued downloadTask so only one copy is posted; the
            // try absorbs the null connection on first use.
            connection.disconnect();
            DownloadManager.getInstance().getBackgroundHandler().removeCallbacks(downloadTask);
        } catch (Exception e) {
        }
        DownloadManager.getInstance().getBackgroundHandler().post(downloadTask);
    }

    /**
     * Hook for subclasses. count is the bytes read so far in this run, and offset is the start
     * position, which is nonzero only on the first chunk. This version ignores both and appends
     * readBytes bytes.
     */
    protected void writeChunk(byte[] buffer, long readBytes, long count, long offset) throws Exception {
        outputStream.write(buffer, 0, (int) readBytes);
    }

    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            boolean errorOcur = false;
            try {
                Log.d("Download.Audio", "Just Download It(" + url.toString() + ")");
                connection = (HttpsURLConnection) url.openConnection();
                if (existingLength > 0) {
                    String key = "bytes=" + existingLength + "-";
                    Log.d("Download.Audio", "Resume (" + key + ")");
                    connection.setRequestProperty("Range", key);
                }

                int responceCode = connection.getResponseCode();
                // A 200 response carries the whole file, so offset resets and the stream
                // overwrites the file. A 206 response carries only the requested range, so the
                // stream appends.
                if (responceCode == HttpsURLConnection.HTTP_OK || responceCode == HttpsURLConnection.HTTP_PARTIAL) {
                    Log.d("Download.Audio", "Response - " + responceCode);
                    inputStream = connection.getInputStream();
                    if (responceCode == HttpsURLConnection.HTTP_OK) {
                        offset = 0;
                    }
                    outputStream = new FileOutputStream(file, responceCode == HttpsURLConnection.HTTP_PARTIAL);
                    long readTotal = 0, readBytes = 0;
                    buffer = new byte[bufferSize];
                    byte[] tmpData = new byte[bufferSize];
                    downloading = true;
                    stopRequested = false;
                    long startPosition = offset;
                    try {
                        // Ends at end of stream, or when stop or closeStreams changes the flags
                        // between reads.
                        while (((readBytes = inputStream.read(tmpData)) > 0) && downloading && !stopRequested) {
                            readTotal += readBytes;
                            writeChunk(tmpData, readBytes, readTotal, startPosition);
                            startPosition = 0;
                            offset = offset + readBytes;
                            // A listener failing in onProgress is logged and does not abort the
                            // download.
                            try {
                                notifyProgress();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        Log.d("Download.Audio", "While Error");
                        e.printStackTrace();
                        errorOcur = true;
                    }
                    Log.d("Download.Audio", "Out of while");
                    closeStreams();
                    if (stopRequested) {
                        Log.d("Download.Audio", "Stop!");
                        notifyStopped();
                    } else {
                        Log.d("Download.Audio", "Finish!");
                        if (!errorOcur) {
                            finished = true;
                            notifyComplete();
                        } else {
                            // After an I/O error mid-stream, the response code is reported and
                            // resume reposts the task from the bytes already on disk.
                            notifyError(responceCode);
                            resume();
                        }
                    }
                } else if (responceCode == 416) {
                    finished = true;
                    notifyComplete();
                } else {
                    Log.d("Download.Audio", "Response : " + responceCode);
                    notifyError(responceCode);
                }
            } catch (Exception e) {
                // On an exception outside the read loop, a file already at 100 percent is reported
                // complete; notifyFailure is still called afterwards in every case.
                if (getPercent() == 100) {
                    finished = true;
                    notifyComplete();
                }
                Log.d("Download.Audio", "You are just not there yet");
                e.printStackTrace();
                notifyFailure();
            } finally {
                closeStreams();
            }
        }
    };

    public void addListener(DownloadListener listener) {
        this.listeners.add(listener);
    }

    public boolean removeListener(DownloadListener listener) {
        return this.listeners.remove(listener);
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    public void notifyComplete() {
        for (DownloadListener listener : listeners) {
            listener.onComplete(this);
        }
    }

    public void notifyProgress() {
        for (DownloadListener listener : listeners) {
            listener.onProgress(this);
        }
    }

    public void notifyError(int responceCode) {
        if (notifying) {
            for (DownloadListener listener : listeners) {
                listener.onError(this, responceCode);
            }
        }
    }


    public void notifyFailure() {
        if (notifying) {
            for (DownloadListener listener : listeners) {
                listener.onFailure(this);
            }
        }
    }

    public File getFile() {
        return this.file;
    }

    /**
     * Only sets a flag checked between reads; the task then closes the streams and sends onStop.
     */
    public void stop() {
        this.stopRequested = true;
    }

    public int getPercent() {
        // Integer percent computed in long arithmetic: 512000 bytes of 1024000 gives 50. totalSize
        // must be nonzero, or this throws ArithmeticException.
        return (int) (getFileLength() * 100 / totalSize);
    }

    public melnevex.lib.v3.audio.player.download.AudioDownloader getPendingSource() {
        return pendingSource;
    }
}
