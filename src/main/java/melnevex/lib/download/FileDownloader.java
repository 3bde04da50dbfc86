/*
 * Downloads a URL into saveDir/temp/fileName and resumes partial files with HTTP Range requests.
 * onStart runs the transfer on a pool of three threads shared by every FileDownloader. A transfer
 * that succeeds posts the temp File as the result. A failure posts "Error Connection" and clears
 * the success flag. Either way the TaskQueue.Listener is told the task finished. A 404 for a name
 * containing "_android" starts a copy of this downloader with the suffix removed, and that copy
 * reports to the same listeners.
 */
package melnevex.lib.download;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import melnevex.lib.FileUtils;
import melnevex.lib.purchase.listener.StateListener;

public class FileDownloader extends RequestTask<File>
{
    /**
     * Kept in a field so that onCancel can disconnect a transfer that is blocked in a read.
     */
    private HttpURLConnection connection;
    private Future<?> future;
    private URL url;
    private File saveDir;
    private String fileName;
    private File tempFile;
    private FileDownloader self;
    private StateListener progressListener;
    private boolean finished = true;
    /**
     * Set to false by a failure, a 404, or a cancellation detected after the transfer.
     */
    private boolean success = true;
    private TaskQueue.Listener callback;
    private boolean verifyHash;
    private static ExecutorService threadPool = Executors.newFixedThreadPool(3);

    public boolean isSuccess()
    {
        return this.success;
    }

    public FileDownloader(String downloadUrl, File saveDir, String fileName)
    {
        this(downloadUrl, saveDir, fileName, null, true);
    }

    public FileDownloader(String downloadUrl, File saveDir, String fileName, StateListener listener, boolean verifyHash)
    {
        this.verifyHash = verifyHash;
        try
        {
            if (downloadUrl != null)
            {
                this.url = new URL(downloadUrl);
            }
            this.saveDir = saveDir;
            this.fileName = fileName;
        } catch (MalformedURLException ex)
        {
            ex.printStackTrace();
        }
        self = this;
        progressListener = listener;
    }

    /**
     * Builds the copy with a null URL so that no parsing happens, then copies the fields over. The
     * copy takes the current fileName, so the 404 retry below picks up the name without the
     * suffix.
     */
    public FileDownloader copy()
    {
        FileDownloader copy = new FileDownloader(null, saveDir, fileName);
        copy.url = url;
        copy.verifyHash = verifyHash;
        copy.progressListener = progressListener;
        copy.setListener(listener);
        copy.setCallback(callback);
        return copy;
    }

    @Override
    protected void onStart(Handler handler)
    {
        finished = false;
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (url != null)
                    {
                        connection = (HttpURLConnection) url.openConnection();
                        tempFile = prepareTempFile();
                        int fileLen = 0;
                        // Resume a partially downloaded file
                        if (tempFile.exists())
                        {
                            fileLen = (int) tempFile.length();
                            int curPos = fileLen;
                            // For example, a 1000-byte temp file sends "Range: bytes=1000-".
                            connection.setRequestProperty("Range", "bytes=" + curPos + "-");
                        }

                        int responseCode = connection.getResponseCode();
                        if (responseCode == 200 || responseCode == 206)
                        {
                            InputStream inputStream = connection.getInputStream();
                            if (progressListener != null)
                            {
                                progressListener.onItemRemoved(connection.getContentLength());
                            }

                            // Appends only when a partial file was found and the server answered
                            // the range; otherwise the temp file is overwritten.
                            FileOutputStream out = new FileOutputStream(tempFile, responseCode == 206 && fileLen > 0);
                            // The last argument passed is verifyHash, which the caller sets per
                            // file.
                            FileUtils.copyWithOptionalCipher(out, inputStream, progressListener, verifyHash, false);
                            connection.disconnect();
                            finished = true;

                            // If the task stopped requesting during the transfer, no result or
                            // callback is sent and the download counts as unsuccessful.
                            if (!isRequesting())
                            {
                                success = false;
                                return;
                            }

                            Result<File> result = Result.success(tempFile, "success");
                            postResult(result);

                            if (callback != null)
                            {
                                callback.onTaskFinished(self);
                            }

                            return;
                        } else if (responseCode == 416)
                        {
                            connection.disconnect();
                            if (!isRequesting())
                            {
                                success = false;
                                return;
                            }

                            finished = true;
                            Result<File> result = Result.success(tempFile, "oldtemp");
                            postResult(result);

                            if (callback != null)
                            {
                                callback.onTaskFinished(self);
                            }

                            return;
                        } else if (responseCode == 404)
                        {
                            connection.disconnect();
                            success = false;
                            // Retry with the file name without the Android suffix
                            if (fileName.contains("_android"))
                            {
                                fileName = fileName.replace("_android", "");
                                // This downloader returns without posting anything, and the copy
                                // posts the result and callback to the same listeners. A name
                                // without "_android" falls through to the failure path.
                                FileDownloader downloader = copy();
                                downloader.start2(context);
                                return;
                            }
                        }
                    }

                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                success = false;
                finished = true;
                Result<File> result = Result.failure("Error Connection");
                postResult(result);

                if (callback != null)
                {
                    callback.onTaskFinished(self);
                }
            }
        };
        future = threadPool.submit(runnable);
    }

    /**
     * Interrupts every running FileDownloader transfer and replaces the pool, so downloads started
     * afterwards use the fresh executor.
     */
    public static void shutdownPool()
    {
        threadPool.shutdownNow();
        threadPool = Executors.newFixedThreadPool(3);
    }

    @Override
    protected void onCancel()
    {
        // Disconnecting first unblocks a read that the interrupt from cancel(true) alone may not
        // end.
        if (connection != null)
        {
            connection.disconnect();
        }
        future.cancel(true);
        future = null;
    }

    @Override
    protected void onFinished()
    {
        future = null;
    }

    public void setCallback(TaskQueue.Listener callback)
    {
        this.callback = callback;
    }

    private File prepareTempFile()
    {
        File tempDir = new File(saveDir, "temp");
        if (!tempDir.exists())
        {
            tempDir.mkdir();
        }
        // A name such as "../x" resolves outside the temp directory and throws here. The run
        // method catches that and posts the failure result.
        File tempFile = new File(tempDir, fileName);
        if (!isWithin(tempDir, tempFile))
        {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        return tempFile;
    }

    private static boolean isWithin(File dir, File file)
    {
        try
        {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended before the prefix test, so for base "/a/temp" a path like
            // "/a/temp2/x" is rejected. Canonical paths resolve ".." and symbolic links. An
            // IOException also rejects the path.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex)
        {
            return false;
        }
    }
}
