package melnevex.lib.download;

/**
 * Notified when a single {@link CoverDownloader} of a {@link TaskQueue2} is done.
 */
public interface TaskListener {
    /**
     * Receives the same item that was started, so the queue can remove it from active.
     */
    public void onItemDone(CoverDownloader item);
}
