package melnevex.lib.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Using for manage file downloader, holding pending Tasks and Running Tasks.
 * 
 * 
 */
public class TaskQueue {

	/**
	 * The constructor replaces this with the caller's list, and start empties it.
	 */
	private List<FileDownloader> pendingTasks = new ArrayList<FileDownloader>();
	private List<FileDownloader> runningTasks = new ArrayList<FileDownloader>();
	private List<FileDownloader> finishedTasks = new ArrayList<FileDownloader>();
	private QueueListener finishCallback;
	private Listener taskListener;
	private Context context;

	public boolean isAllSucceeded() {
		return allSucceeded;
	}

	/** Mark failed is task queue has error in process **/
	private boolean allSucceeded = true;

	{
		taskListener = new Listener() {

			@Override
			public void onTaskFinished(FileDownloader downloader) {
				// Once false, it stays false for the queue's lifetime.
				if (!downloader.isSuccess()) {
					allSucceeded = false;
				}
				// When the finishing task is the last one running, both lists are cleared and
				// finishCallback, if set, is told. A task that ends while start is still adding
				// the others waits for it.
				synchronized (TaskQueue.this) {
				if (runningTasks.size() == 1) { // task queue is complete.
					runningTasks.remove(downloader);
					pendingTasks.clear();
					runningTasks.clear();
					if (finishCallback != null) {
						finishCallback.onQueueEmpty();
					}
				} else
					runningTasks.remove(downloader);
				}
			}
		};
	}

	public TaskQueue(List<FileDownloader> list) {
		this.pendingTasks = list;
	}

	/**
	 * Cancels pending and running downloaders and keeps them for resume, then shuts down the
	 * shared pool.
	 */
	public void pause() {
        int size = pendingTasks.size();
        for(int i = 0 ; i < size ; i++){
            FileDownloader d = pendingTasks.remove(0);
            d.cancel();
            finishedTasks.add(d);
        }
        pendingTasks.clear();
        int runningSize = runningTasks.size();
        for(int i = 0 ; i < runningSize ; i++){
            FileDownloader d = runningTasks.remove(0);
            d.cancel();
            finishedTasks.add(d);
        }
        FileDownloader.shutdownPool();
	}


    /**
     * Starts every pending downloader at once; this class applies no limit.
     */
    public synchronized void start(Context context) {
		this.context = context;
        int queueSize = pendingTasks.size();
        for(int i = 0 ; i < queueSize ; i++){
            FileDownloader d = pendingTasks.remove(0);
            d.setCallback(taskListener);
            runningTasks.add(d);
            d.start2(context);
        }
    }

    /**
     * Restarts what pause set aside, using the context from start, so start must come first.
     */
    public void resume(){
        pendingTasks =  new ArrayList<FileDownloader>(finishedTasks);
        finishedTasks.clear();
        int queueSize = pendingTasks.size();
        for(int i = 0 ; i < queueSize ; i++){
            FileDownloader d = pendingTasks.remove(0);
            d.setCallback(taskListener);
            runningTasks.add(d);
            d.start2(context);
        }
    }

    public void setFinishCallback(QueueListener finishCallback) {
		this.finishCallback = finishCallback;
	}

	interface Listener {
		void onTaskFinished(FileDownloader downloader);
	}
}
