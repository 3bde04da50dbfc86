/*
 * Runs a list of FileListDownloader items through a slot array driven by an Android Handler. start
 * posts a runnable that moves the first pending item into slot 0 and starts it. Each time a
 * downloader frees its slot, slotListener records any failure and then either reports completion
 * or pulls the next pending item into that same slot. stop empties the pending list and cancels
 * active items. stop uses the handler saved by start, so start must come first.
 */
package melnevex.lib.download;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class PageLoader2 {

    /**
     * Items currently started and not yet reported free; completion needs this list and
     * pendingItems both empty.
     */
    private List<FileListDownloader> activeItems = new ArrayList<FileListDownloader>();
    private List<FileListDownloader> pendingItems;
    /**
     * Holds three entries, but start fills only index 0, so later items reuse whichever index was
     * freed.
     */
    private FileListDownloader[] slots = new FileListDownloader[3];
    private Handler handler;
    private Runnable fillRunnable;
    private boolean running;
    private Context context;
    /**
     * Starts true and is set to false once any item frees its slot without isSuccess. Nothing sets
     * it back to true.
     */
    private boolean finished = true;

    public PageLoader2(List<FileListDownloader> pendingItems) {
        this.pendingItems = pendingItems;
    }

    public boolean isFinished() {
        return finished;
    }

    public void start(final Handler handler, final Context context) {
        this.context = context;
        running = true;
        this.handler = handler;
        fillRunnable = new Runnable() {
            @Override
            public void run() {
                int count = pendingItems.size();
                // The i < 1 bound fills only slot 0. With five pending items, one starts and four
                // wait to be pulled in one at a time.
                for (int i = 0; i < count && i < 1; i++) {
                    final FileListDownloader next = pendingItems.remove(0);
                    slots[i] = next;
                    activeItems.add(next);
                    next.setCallback(slotListener, i);
                    next.start2(context);
                }
            }
        };
        this.handler.post(fillRunnable);
    }

    /**
     * Called by a downloader when its slot frees. After stop sets running false, it does nothing.
     */
    private SlotListener slotListener = new SlotListener() {
        @Override
        public void onSlotFree(int index) {

            if (!running) {
                return;
            }

            final FileListDownloader currentItem = slots[index];
            if (!currentItem.isSuccess()) {
                finished = false;
            }

            activeItems.remove(currentItem);
            if (pendingItems.size() == 0 && activeItems.size() == 0) {
                // Requires setFinishListener to have been called beforehand; listener is used
                // without a null check.
                listener.onFinished();
            } else if (pendingItems.size() > 0) {
                final FileListDownloader next = pendingItems.remove(0);
                slots[index] = next;
                activeItems.add(next);
                next.setCallback(slotListener, index);

                // The next item is started on the handler. If it is already loaded, stopTask is
                // called instead of downloading again.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (next.isLoaded()) {
                            next.stopTask();
                        } else {
                            next.start2(context);
                        }
                    }
                });
            }
        }
    };

    /**
     * Clearing pendingItems before cancelling keeps slotListener from pulling in new items, since
     * running is already false.
     */
    public void stop() {
        System.out.println("Stop Request Page");
        running = false;
        pendingItems.clear();

        for (FileListDownloader item : activeItems) {
            item.cancel();
        }

        activeItems.clear();
        // Removes the initial fill runnable if it has not run yet.
        handler.removeCallbacks(fillRunnable);
    }

    private FinishListener listener;

    public void setFinishListener(FinishListener listener) {
        this.listener = listener;
    }
}
