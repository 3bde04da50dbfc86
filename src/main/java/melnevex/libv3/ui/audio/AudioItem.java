/*
 * Wraps an AudioBook as a row model for the audio list. It tracks a progress percentage plus flags
 * for updating, enabled, selected and downloaded. A downloader attached through setTask reports to
 * downloadListener, which maps file length onto a percentage. playbackListener, as a decrypt
 * listener, maps read position onto 90 to 100 percent. Each progress change calls refresh, which
 * notifies the AudioItemListener if one is set. Completion from either side sets progress to 100
 * and fires onFinished.
 */
package melnevex.libv3.ui.audio;

import android.util.Log;

import melnevex.lib.v3.audio.AudioBook;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.AudioDecryptor;
import melnevex.lib.v3.audio.AudioDownloader;
import melnevex.lib.v3.audio.DecryptListener;
import melnevex.lib.v3.audio.DownloadListener;

public class AudioItem {
    private AudioBook source;
    private AudioDownloader task;
    private AudioDecryptor downloader;
    private AudioListAdapter adapter;
    private boolean updating = false;
    private boolean enabled = true;
    private boolean selected = false;
    private boolean downloaded = false;
    private AudioItem.AudioItemListener listener = null;
    /**
     * Completion sets this to exactly 100, and isPaused treats anything below 100 as unfinished.
     */
    private float progress = 0.0F;

    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onComplete(AudioDownloader p) {
            // updating is cleared before refresh, so notifyUpdate logs the update line on this
            // call.
            AudioItem.this.updating = false;
            AudioItem.this.progress = 100.0F;
            AudioItem.this.refresh();
            AudioItem.this.finishUpdate();
        }

        @Override
        public void onError(AudioDownloader p, int code) {
            // Errors and stops only clear the updating flag and keep the last progress, so
            // isPaused then reports true while a task is set.
            AudioItem.this.updating = false;
        }

        @Override
        public void onProgress(AudioDownloader p) {
            // Progress is measured against the first chapter's size, so the book must have at
            // least one chapter. Example: a size of 2,000,000 bytes with 500,000 downloaded gives
            // 25.
            float bytes = ((AudioChapter) AudioItem.this.source.getChapters().get(0)).getSize();
            float current = (float) p.getFileLength();
            AudioItem.this.progress = current / bytes * 100.0F;
            AudioItem.this.refresh();
        }

        @Override
        public void onStop(AudioDownloader p) {
            AudioItem.this.updating = false;
        }

        @Override
        public void onFailure(AudioDownloader p) {
        }
    };

    private DecryptListener playbackListener = new DecryptListener() {
        @Override
        public void onData(byte[] data) {
            // Decryption covers the last 10% of the overall progress
            float bytes = ((AudioChapter) AudioItem.this.source.getChapters().get(0)).getSize();
            float current = (float) AudioItem.this.downloader.getPosition();
            // Example: position 1,000 of a 2,000-byte chapter gives 0.5 × 10 + 90 = 95. A position
            // past the size would go above 100, which the check below caps.
            AudioItem.this.progress = current / bytes * 10.0F + 90.0F;
            if (AudioItem.this.progress > 100.0F) {
                AudioItem.this.progress = 100.0F;
            }

            AudioItem.this.refresh();
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onCompleted() {
            AudioItem.this.updating = false;
            AudioItem.this.progress = 100.0F;
            AudioItem.this.refresh();
            AudioItem.this.finishUpdate();
        }

        @Override
        public void onError() {
            AudioItem.this.updating = false;
        }
    };

    public AudioItem(AudioBook source) {
        this.source = source;
    }

    public float getProgress() {
        return this.progress;
    }

    public void setProgress(float p) {
        this.progress = p;
    }

    public void refresh() {
        this.notifyUpdate();
    }

    public String getTitle() {
        return this.source.getTitle();
    }

    public String getSubtitle() {
        return this.source.getName();
    }

    public String getImageUrl() {
        return this.source.getImageUrl();
    }

    public String getDetail() {
        return this.source.getAuthor();
    }

    public int getBookId() {
        return this.source.getBookId();
    }

    public boolean isUpdating() {
        return this.updating;
    }

    public boolean isComplete() {
        return this.downloaded;
    }

    public void setDownloaded(boolean flag) {
        this.downloaded = flag;
    }

    /**
     * A download that was started and stopped before it finished.
     */
    public boolean isPaused() {
        return !this.updating && this.task != null && this.progress < 100.0F;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setSource(AudioBook value) {
        this.source = value;
    }

    public void setAdapter(AudioListAdapter value) {
        this.adapter = value;
    }

    public AudioDownloader getTask() {
        return this.task;
    }

    /**
     * Attaching a task registers this item's download listener on it. Passing null stores null and
     * leaves any earlier task's listener in place.
     */
    public void setTask(AudioDownloader value) {
        this.task = value;
        if (this.task != null) {
            this.task.addListener(this.downloadListener);
        }

    }

    public void startUpdating() {
        this.updating = true;
    }

    /**
     * The log line is written only when not updating. The listener, if set, is notified either
     * way.
     */
    public void notifyUpdate() {
        if (!this.updating) {
            Log.d("Audio.Update", "- Update");
        }

        if (this.listener != null) {
            this.listener.onProgressUpdated();
        }

    }

    /**
     * updating is cleared before onFinished, so the listener sees the item as idle.
     */
    public void finishUpdate() {
        this.updating = false;
        if (this.listener != null) {
            this.listener.onFinished();
        }

    }

    public void disable() {
        this.enabled = false;
    }

    public void enable() {
        this.enabled = true;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean flag) {
        this.selected = flag;
    }

    /**
     * Clears the flag without notifying the listener, unlike finishUpdate.
     */
    public void resetUpdating() {
        this.updating = false;
    }

    public interface AudioItemListener {
        void onProgressUpdated();

        void onFinished();
    }
}
