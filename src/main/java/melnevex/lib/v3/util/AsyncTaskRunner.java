/*
 * Keeps only the task of the latest execute call, so cancelTask and isTaskCancelled act on that
 * task alone, and an earlier task still running can no longer be cancelled here.
 */
package melnevex.lib.v3.util;

import android.os.AsyncTask;

/**
 * Runs a listener's work off the main thread: onStart before, onWork in the background, onComplete
 * after, unless the task was cancelled.
 */
public class AsyncTaskRunner {

    public interface TaskListener {
        void onStart();

        void onWork();

        void onComplete();
    }

    private AsyncTask<Void, Void, Void> task;

    public void execute(final TaskListener listener) {
        task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                listener.onStart();
            }

            @Override
            protected Void doInBackground(Void... params) {
                listener.onWork();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                listener.onComplete();
            }
        };
        task.execute();
    }

    public void cancelTask() {
        if (task != null) {
            // Passing true interrupts the background thread if onWork is running, and AsyncTask
            // then skips onPostExecute, so onComplete is not called.
            task.cancel(true);
        }
    }

    public boolean isTaskCancelled() {
        // False before the first execute call, since no task exists yet.
        return task != null && task.isCancelled();
    }
}
