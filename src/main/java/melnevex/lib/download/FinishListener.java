package melnevex.lib.download;

/**
 * Listener notified when a task finishes successfully or fails
 * This listener is only triggered when stop command is not called.
 */
public interface FinishListener {

    /**
     * Called when task completes all downloads.
     *
     * @see FileListDownloader#isSuccess()
     */
    public void onFinished();
}
