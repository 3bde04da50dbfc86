/*
 * Callback that TaskQueue2 invokes once the last of its active downloaders reports done.
 */
package melnevex.lib.download;

public interface QueueListener {
    public void onQueueEmpty();
}
