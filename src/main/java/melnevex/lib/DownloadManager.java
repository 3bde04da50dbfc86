package melnevex.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import melnevex.lib.ui.bookmark.ReaderDataSource;

/**
 * Holds the issue being downloaded or read (one at a time) and the threads the loaders work on:
 * the UI handler of the main activity, one thread for PDF page work and one for other
 * background work.
 */
public class DownloadManager {

    private static DownloadManager instance;

    private Activity activity;
    private Handler uiHandler;
    private Handler pdfHandler;
    private Handler backgroundHandler;
    private ReaderDataSource currentTask;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager() {
        pdfHandler = startThread("pdf");
        backgroundHandler = startThread("background");
    }

    private static Handler startThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }

    public void init(Activity activity, Handler uiHandler) {
        this.activity = activity;
        this.uiHandler = uiHandler;
    }

    public void setTask(ReaderDataSource task) {
        stopCurrent();
        currentTask = task;
        task.reload();
    }

    public ReaderDataSource getCurrentTask() {
        return currentTask;
    }

    public void stopCurrent() {
        if (currentTask != null) {
            currentTask.load();
            currentTask = null;
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public Handler getPdfHandler() {
        return pdfHandler;
    }

    public Handler getBackgroundHandler() {
        return backgroundHandler;
    }
}
