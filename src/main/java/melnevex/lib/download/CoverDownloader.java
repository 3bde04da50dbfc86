/*
 * Downloads a single cover image over HTTP and delivers its bytes as a RequestTask result. onStart
 * submits a Runnable to a pool of three threads that is shared by every CoverDownloader. The
 * Runnable may first rewrite the URL. It then fetches the body and reports progress through the
 * optional StateListener. On success it posts the result through the DownloadManager background
 * handler and notifies the TaskListener on the handler that was given to onStart. Any other
 * outcome posts a failure result and notifies the callback directly from the worker thread.
 */
package melnevex.lib.download;

import android.os.Handler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import melnevex.lib.DownloadManager;
import melnevex.lib.FileUtils;
import melnevex.lib.purchase.listener.StateListener;

public class CoverDownloader extends RequestTask<byte[]>
{
    /**
     * Stays null when the constructor string is not a valid URL; the worker then skips the request
     * and goes straight to the failure result.
     */
    private URL url;
    private TaskListener callback;
    /**
     * Holds this, so that the anonymous Runnables can pass the downloader itself to
     * callback.onItemDone.
     */
    private CoverDownloader self;
    private StateListener progressListener;
    private boolean finished = true;
    private Future<?> future;
    /**
     * Static, so at most three cover downloads run at the same time across all instances; further
     * submissions wait in the executor queue.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(3);
    private boolean decodeUrl;

    public CoverDownloader(String downloadUrl, boolean decodeUrl)
    {
        this(downloadUrl, decodeUrl, null);
    }

    /**
     * A malformed URL is only printed here and does not throw; the failure surfaces later as an
     * "Error Connection" result.
     */
    public CoverDownloader(String downloadUrl, boolean decodeUrl, StateListener listener)
    {
        this.decodeUrl = decodeUrl;
        try
        {
            this.url = new URL(downloadUrl);
        } catch (MalformedURLException ex)
        {
            ex.printStackTrace();
        }
        self = this;
        progressListener = listener;
    }

    @Override
    protected void onStart(final Handler handler)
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
                        // Rebuild the URL without its query, decoding escaped characters
                        if (decodeUrl)
                        {
                            String escaped = url.getProtocol() + "://" + url.getHost() + url.getPath();
                            // The single-argument URLDecoder.decode uses the platform default
                            // charset and also turns '+' into a space.
                            escaped = URLDecoder.decode(escaped);
                            url = new URL(escaped);
                        }

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        int responseCode = connection.getResponseCode();
                        // Only 200 counts as success; any other code disconnects and falls through
                        // to the failure path below.
                        if (responseCode == 200)
                        {
                            InputStream inputStream = connection.getInputStream();
                            final byte[] bytes;
                            try
                            {
                                if (progressListener != null)
                                {
                                    // Passes the Content-Length, which is -1 when the server sends
                                    // none, to the listener before reading starts.
                                    progressListener.onItemRemoved(connection.getContentLength());
                                }

                                bytes = FileUtils.readBytesWithProgress(inputStream, progressListener);
                            } finally
                            {
                                inputStream.close();
                                connection.disconnect();
                            }
                            finished = true;
                            // The success result is posted on the DownloadManager background
                            // thread, and the callback is then forwarded to the handler from
                            // onStart.
                            DownloadManager.getInstance().getBackgroundHandler().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Result<byte[]> result = Result.success(bytes, "coversuccess");
                                    postResult(result);

                                    if (callback != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                callback.onItemDone(self);
                                            }
                                        });
                                    }
                                }
                            });

                            // Returning here keeps the failure result below from also being posted
                            // after a success.
                            return;
                        } else
                        {
                            connection.disconnect();
                        }
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                finished = true;
                Result<byte[]> cancelResult = Result.failure("Error Connection");
                postResult(cancelResult);
                if (callback != null)
                {
                    callback.onItemDone(self);
                }
            }
        };
        future = threadPool.submit(runnable);
    }

    @Override
    protected void onCancel()
    {
        // Passing true interrupts the pool thread if the download is already running.
        future.cancel(true);
        future = null;
    }

    @Override
    protected void onFinished()
    {
        future = null;
    }

    public void setCallback(TaskListener listener)
    {
        callback = listener;
    }
}
