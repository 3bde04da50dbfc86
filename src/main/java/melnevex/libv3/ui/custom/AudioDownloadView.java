/*
 * Shows one audio item's download row (title, subtitle, detail, a progress button and three status
 * icons) and keeps it current. loadModel reads the user's downloaded chapters for the item's book
 * on a worker thread. It marks the item downloaded when any exist, stores it as the model and
 * posts a one-time fill of the views through the handler. startPolling then runs a background loop
 * that posts a refresh of progress and icons from that model every 250 ms. The loop stops when
 * progress reaches the button's maximum or the model stops updating. Detaching from the window
 * ends the loop, and attaching restarts it while polling is still set.
 */
package melnevex.libv3.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.f2prateek.progressbutton.ProgressButton;

import java.util.List;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.libv3.R;
import melnevex.libv3.ui.audio.AudioItem;

public class AudioDownloadView extends RelativeLayout {
    /**
     * The poll runnable clears this on the handler's thread while the poll thread reads it, so it
     * is volatile.
     */
    private volatile boolean polling = false;
    /**
     * Marks the one thread allowed to keep looping; any other poll thread sees a mismatch and
     * exits.
     */
    private volatile Thread pollThread;
    /**
     * Created in initViews on the constructing thread, so every posted view update runs on that
     * thread.
     */
    private Handler handler;

    private TextView titleView;
    private TextView subtitleView;
    private TextView detailView;
    private ProgressButton progressButton;
    /**
     * Set by loadModel; the polling refresh reads it, so loadModel's worker must have stored it
     * before polling posts its first update.
     */
    private AudioItem model;

    private View downloadIcon;
    private View pausedIcon;
    private View completeIcon;

    public AudioDownloadView(Context context, int exclusive) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this layout, so initViews can find the child views by id on this
        // view.
        inflater.inflate(R.layout.audio_download_view, this, true);

        initViews();
    }

    public void loadModel(final AudioItem item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // Lookup key is the current session's user id plus the item's book id; the chain
                // needs a session with an account and profile.
                ObAudioUserData audioLibrary = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId(), item.getBookId(), AudioDownloadView.this.getContext());

                List downloadedItems = audioLibrary.getDownloadedChapters(AudioDownloadView.this.getContext());
                Log.d("Audio.Info", "Loaded - " + downloadedItems.size());
                // Three downloaded chapters mark the item downloaded; zero leaves the flag as it
                // was rather than clearing it.
                if (downloadedItems.size() > 0) {
                    item.setDownloaded(true);
                }
                model = item;
                // View changes must not run on this worker thread, so they are handed to the
                // handler.
                handler.post(new Runnable() {
                    public void run() {
                        // update layout
                        titleView.setText(item.getTitle());
                        subtitleView.setText(item.getSubtitle());
                        detailView.setText(item.getDetail());
                        // The cast drops any fraction, so a progress of 42.9 shows as 42.
                        progressButton.setProgress((int) item.getProgress());

                        // INVISIBLE rather than GONE keeps each icon's space in the row.
                        if (item.isUpdating()) {
                            downloadIcon.setVisibility(View.VISIBLE);
                        } else {
                            downloadIcon.setVisibility(View.INVISIBLE);
                        }

                        if (item.isPaused()) {
                            pausedIcon.setVisibility(View.VISIBLE);
                        } else {
                            pausedIcon.setVisibility(View.INVISIBLE);
                        }

                        if (item.isComplete()) {
                            completeIcon.setVisibility(View.VISIBLE);
                        } else {
                            completeIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    public void initViews() {
        // A Handler built with no Looper argument binds to the calling thread's Looper, so the
        // view must be constructed on a thread that has one.
        handler = new Handler();

        titleView = (TextView) findViewById(R.id.titleText);
        subtitleView = (TextView) findViewById(R.id.subtitleText);
        detailView = (TextView) findViewById(R.id.detailText);
        progressButton = (ProgressButton) findViewById(R.id.progressButton);

        downloadIcon = findViewById(R.id.downloadIcon);
        pausedIcon = findViewById(R.id.pausedIcon);
        completeIcon = findViewById(R.id.completeIcon);

        progressButton.setProgressColor(Color.BLACK);

        // fully transparent drawable for the progress button
        Drawable background = getResources().getDrawable(R.drawable.progress_background);
        background.setAlpha(0);
        // The same transparent drawable serves both pin states, so only the black progress arc
        // shows either way.
        progressButton.setPinned(true);
        progressButton.setUnpinnedDrawable(background);
        progressButton.setPinnedDrawable(background);
    }

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // Both checks are needed: clearing polling stops the loop, and replacing or clearing
            // pollThread retires this thread within one 250 ms sleep.
            while (polling && Thread.currentThread() == pollThread) {
                handler.post(new Runnable() {
                    public void run() {
                        // With a max of 100, progress 100 or a model that is no longer updating
                        // takes the else branch and ends polling.
                        if (progressButton.getProgress() != progressButton.getMax() && model.isUpdating()) {
                            if (model.isUpdating()) {
                                downloadIcon.setVisibility(View.VISIBLE);
                            } else {
                                downloadIcon.setVisibility(View.INVISIBLE);
                            }

                            if (model.isPaused()) {
                                pausedIcon.setVisibility(View.VISIBLE);
                            } else {
                                pausedIcon.setVisibility(View.INVISIBLE);
                            }
                            int val = (int) model.getProgress();
                            progressButton.setProgress(val);
                            // Progress changes redraw through postInvalidate; the icon changes
                            // above need no extra call.
                            postInvalidate();
                        } else {
                            // The loop only sees polling cleared at its next check, so an update
                            // already queued may run this branch again.
                            model.finishUpdate();
                            polling = false;
                            if (model.isUpdating()) {
                                downloadIcon.setVisibility(View.VISIBLE);
                            } else {
                                downloadIcon.setVisibility(View.INVISIBLE);
                            }

                            if (model.isPaused()) {
                                pausedIcon.setVisibility(View.VISIBLE);
                            } else {
                                pausedIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    // An interrupt only logs; the loop goes on while polling and the thread
                    // identity still hold.
                    e.printStackTrace();
                }
            }
        }
    };

    public boolean isPolling() {
        return polling;
    }

    public void startPolling() {
        // Set before the thread starts, so isPolling is true at once. Each call starts another
        // thread, which replaces any earlier one.
        polling = true;
        pollThread = new Thread(pollTask);
        pollThread.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only when polling was left on and a detach cleared the thread.
        if (polling && pollThread == null) {
            startPolling();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // polling stays set, so the running loop exits at its next check and onAttachedToWindow
        // can resume it later.
        pollThread = null;
        super.onDetachedFromWindow();
    }
}
