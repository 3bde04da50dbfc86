/*
 * Callback through which a FileListDownloader tells PageLoader2 that the slot at the given index
 * is free.
 */
package melnevex.lib.download;

public interface SlotListener {
    public void onSlotFree(int index);
}
