/*
 * Starts every pending CoverDownloader at once and tracks them in an active list. Each downloader
 * reports back through itemListener. When the last active one finishes, both lists are cleared and
 * the completion listener, if set, gets onQueueEmpty. release cancels everything pending and
 * active.
 */
package melnevex.lib.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * this class create for manager queue request list
 */
public class TaskQueue2 {

    /**
     * Replaced by the constructor argument; start drains this list, so the caller's list is
     * emptied as well.
     */
    private List<CoverDownloader> pending = new ArrayList<CoverDownloader>();

    private List<CoverDownloader> active = new ArrayList<CoverDownloader>();

    public TaskQueue2(List<CoverDownloader> pending) {
        this.pending = pending;
    }

    private TaskListener itemListener = new TaskListener() {
        @Override
        public void onItemDone(CoverDownloader item) {
            // A size of one means the reporting item is the last one running, so the queue is
            // done.
            if (active.size() == 1) {
                // queue complete
                active.remove(item);
                pending.clear();
                active.clear();
                if (completionListener != null) {
                    completionListener.onQueueEmpty();
                }
            } else {
                active.remove(item);
            }
        }
    };

    public void release() {
        try {
            // The size is fixed before the loop and each pass removes the head. For example, three
            // pending items give three removals and three cancels.
            for (int i = 0, length = pending.size(); i < length; i++) {
                CoverDownloader item = pending.remove(0);
                item.cancel();
            }
            pending.clear();

            for (CoverDownloader item : active) {
                if (item != null) {
                    item.cancel();
                }
            }
            // Any exception raised while cancelling is swallowed, which skips the remaining
            // clean-up steps.
            active.clear();
        } catch (Exception ex) {

        }
    }

    public void start(Context context) {
        // length is captured first and each pass takes the head. With four pending items, all four
        // start and pending ends up empty.
        for (int i = 0, length = pending.size(); i < length; i++) {
            final CoverDownloader next = pending.remove(0);
            // The callback is set before start2, so an item that finishes reports through
            // itemListener.
            next.setCallback(itemListener);
            next.start2(context);
            active.add(next);
        }
    }

    private QueueListener completionListener;

    public void setCompletionListener(QueueListener completionListener) {
        this.completionListener = completionListener;
    }

}
