/*
 * Plays an audiobook chapter by chapter as an Android Service. Each chapter is streamed into a
 * NativeAudioPlayer by its own AudioDownloader, and later chapters are downloaded in the
 * background. On first start the service builds one downloader per chapter of
 * AudioBook.getCurrent(), reads the stored last-seen chapter on a worker thread and prepares that
 * track. The player's prepared callback restores the saved position and seeks one second later.
 * Next, previous and chapter jumps pause playback, move chapterIndex and re-prepare the track.
 * Progress goes to ObAudioChapterData and ObAudioLastseen on background threads. Notification 8001
 * shows the state and sends prev, play, next and exit back through onStartCommand.
 */
package melnevex.lib.v3.audio.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melnevex.lib.R;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.audio.AudioBook;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioLastseen;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.download.AudioDownloadInfo;
import melnevex.lib.v3.audio.player.download.AudioDownloader;
import melnevex.lib.v3.audio.player.download.DownloadListener;
import melnevex.libv3.service.manager.ServiceManager;
import melnevex.lib.v3.util.DeviceUtils;

public class MusicService extends Service {
    /**
     * Cleared to null by the stop, reset and destroy paths; nothing here reads it.
     */
    private static Thread playbackThread;
    public static String startPlayAction;
    /**
     * Set at the end of onCreate and cleared in onDestroy; shutdown, pauseInstance, playInstance
     * and togglePlayPause all check it.
     */
    private static MusicService instance;
    private Activity activity;
    private AudioManager audioManager;
    private PlaybackStateListener playerListener;
    private NativeAudioPlayer player;
    /**
     * Duration of the prepared chapter in whole seconds, captured in onPrepared; saveProgress
     * stores 0 instead of any position above it.
     */
    private int duration;
    ServiceBindListener callback;
    private MediaPlayer mediaPlayer;
    private PlaybackCallback pauseCallback;
    /**
     * Downloader of the chapter at chapterIndex. Streaming runnables compare their own downloader
     * against it and do nothing once the chapter has changed.
     */
    private AudioDownloader currentTrack;
    private ObAudioLastseen lastSeen;
    private RemoteViews remoteViews;
    private Notification notification;
    private NotificationManager notificationManager;
    private Bitmap albumArt;
    private Handler handler;
    private ServiceManager loader;
    private AudioBook audiobook;
    /**
     * Set back to true by every startPlayback call.
     */
    private boolean autoResume;
    /**
     * Sum of the expected byte lengths of every chapter file, computed in buildPlaylist.
     * downloadNextChapter compares it with the bytes already on disk.
     */
    private long totalSize;
    /**
     * Latches once downloadNextChapter finds every cached byte present; it stops further
     * prefetching until onDestroy resets it.
     */
    private boolean allDownloaded;
    /**
     * True between the player's prepared callback and the next resetTo or startup preparation.
     */
    private boolean prepared;
    private IBinder binder;
    private boolean started;
    private boolean ended;
    private MusicService.PlayState state;
    private boolean stopped;
    private boolean busy;
    /**
     * Starts true and is set again whenever a track is re-prepared or the local server starts.
     * While true, chapter navigation is refused and the notification buttons are not wired.
     */
    private boolean loading;
    /**
     * togglePlayPause does nothing unless this is true; it is set again on start, on prepare and
     * after a chapter is recorded as downloaded.
     */
    private boolean ready;
    private int counter;
    /**
     * Decides what seekAfterDelay does once a track is prepared: true starts playback at position,
     * false only seeks. Navigation copies isPlaying() into it so a playing chapter keeps playing
     * after a switch.
     */
    private boolean resumeSeek;
    private boolean pendingStart;
    /**
     * In sample mode a finished chapter restarts from zero instead of advancing.
     */
    private boolean sampleMode;
    /**
     * While true togglePlayPause ignores play/pause requests; onPrepared clears it.
     */
    private boolean blocked;
    private boolean locked;
    private boolean autoNext;
    /**
     * Playback position in whole seconds, shared by pause, seek, restore and restart logic;
     * multiplied by 1000 whenever it is handed to the player.
     */
    private long position;
    private Context appContext;
    /**
     * Zero-based index into players. The chapter records in the database use chapterIndex + 1,
     * while the last-seen record stores this zero-based value.
     */
    private int chapterIndex;
    private int previousIndex;
    /**
     * One downloader per chapter in book order, rebuilt by buildPlaylist; elements are cast back
     * to AudioDownloader where used.
     */
    private List<AudioDownloadInfo> players;
    private ObAudioUserData userData;
    private List<ObAudioChapterData> chapters;
    private boolean playWhenReady;
    /**
     * When true, onPrepared keeps the position already set by the caller instead of loading the
     * stored last-seen time, and then clears the flag.
     */
    private boolean userRequested;
    /**
     * -1 means background prefetch has not begun since the current chapter's stream started;
     * otherwise it is the index of the chapter being prefetched.
     */
    private int downloadIndex;
    private ArrayList<PlaybackListener> listeners;
    /**
     * Cache file path of each chapter, in the same order as players; downloadNextChapter sums
     * their sizes.
     */
    private ArrayList<String> filePaths;
    private PlaybackListener defaultListener;
    /**
     * Consumed at chapter end. When false, the next completion only re-arms it instead of
     * advancing, so a manual prev/next from the notification is not followed by an automatic
     * advance.
     */
    private boolean pendingAdvance;
    private Thread idleThread;
    private boolean skipAudioFocus;
    /**
     * When false, a finished chapter is saved but resumeOrPlay is not called, so playback stops at
     * the chapter end.
     */
    private boolean repeat;
    private ArrayList<MusicService.StartListener> startListeners;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Level passed to setVolume each time a track is prepared.
     */
    float volume;
    private int lastError;
    private PlayerEventListener playerCallback;
    /**
     * Playback speed kept across chapters; 1.0 is normal speed.
     */
    private float speed = 1.0F;

    public MusicService() {
        // All field defaults are assigned here, so the listeners below can refer to the outer
        // instance through MusicService.this.
        this.handler = new Handler();
        this.loader = new ServiceManager();
        this.autoResume = true;
        this.allDownloaded = false;
        this.prepared = false;
        this.binder = new MusicService.LocalBinder();
        this.started = false;
        this.ended = false;
        this.state = MusicService.PlayState.Idle;
        this.stopped = false;
        this.busy = false;
        this.loading = true;
        this.ready = true;
        this.counter = 0;
        this.resumeSeek = false;
        this.pendingStart = false;
        this.sampleMode = false;
        this.blocked = false;
        this.locked = false;
        this.autoNext = true;
        this.position = 0L;
        // The service itself acts as the Context for database lookups, PendingIntents and system
        // services.
        this.appContext = this;
        this.chapterIndex = 0;
        this.previousIndex = 0;
        this.players = new ArrayList<>();
        this.userData = null;
        this.chapters = new ArrayList<>();
        this.playWhenReady = true;
        this.userRequested = false;
        this.downloadIndex = -1;
        this.listeners = new ArrayList<>();
        this.filePaths = new ArrayList<>();
        // Registered first in onCreate; it refreshes the notification on navigation, pause and
        // prepare events and ignores the others.
        this.defaultListener = new PlaybackListener() {
            @Override
            public void onNext() {
                MusicService.this.updateNotification();
            }

            @Override
            public void onPrevious() {
                MusicService.this.updateNotification();
            }

            @Override
            public void onProgress(int fromIndex, int toIndex) {
                MusicService.this.updateNotification();
            }

            @Override
            public void onPause() {
                MusicService.this.updateNotification();
            }

            @Override
            public void onTime(long oldPosition, long newPosition) {
            }

            @Override
            public void onTick() {
            }

            @Override
            public void onPrepared() {
                MusicService.this.updateNotification();
            }

            @Override
            public void onBeforeChange() {
            }

            @Override
            public void onNetworkWait() {
            }

            @Override
            public void onExit() {
            }

            @Override
            public void onRunnable(Runnable runnable) {
            }

            @Override
            public void onDownloadDone() {
            }

            @Override
            public void onTrackChange(AudioDownloader track, int index, int progress) {
            }

            @Override
            public void onChapterEnd() {
            }
        };
        this.pendingAdvance = true;
        this.idleThread = new Thread();
        this.skipAudioFocus = false;
        this.repeat = true;
        this.startListeners = new ArrayList<>();
        this.focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Only a lasting focus loss pauses, and only while playing. Other focus
                // changes are ignored and never resume playback.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS && MusicService.this.isPlaying()) {
                    MusicService.this.togglePlayPause();
                }

            }
        };
        this.volume = 1.0F;
        this.lastError = 0;
        // Attached to the native player in onCreate; it drives restore, seek and auto-advance from
        // the player's own events.
        this.playerCallback = new PlayerEventListener() {
            @Override
            public void onCompleted() {
                // A completion reported while the position reads 0 seconds is ignored; an
                // unprepared player also reads 0 here.
                if (MusicService.this.getCurrentPositionSeconds() != 0L) {
                    MusicService.this.dispatchPrepared();
                    MusicService.this.updateNotification();
                    // Saved with resetPosition, so the finished chapter's last-seen time becomes 0
                    // and it starts from the beginning next time.
                    MusicService.this.saveProgress(true);
                    // A completion after a manual prev/next only re-arms pendingAdvance;
                    // otherwise, if repeat is on, resumeOrPlay restarts or advances.
                    if (!MusicService.this.pendingAdvance) {
                        MusicService.this.pendingAdvance = true;
                    } else if (MusicService.this.repeat) {
                        // With repeat off, nothing further happens after the save above.
                        MusicService.this.resumeOrPlay();
                    }
                }

            }

            @Override
            public void onBuffering(int percent) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onReset() {
            }

            @Override
            public void onRelease() {
            }

            @Override
            public void onDescriptorSet(FileDescriptor descriptor) {
            }

            @Override
            public void onSourceSet(String path) {
            }

            @Override
            public void onError(int what, int extra, int positionMillis) {
                // After onDestroy the player is null and errors are dropped.
                if (MusicService.this.player != null) {
                    // Integer millisecond division truncates, e.g. 125800 ms becomes 125 s.
                    MusicService.this.position = (long) (positionMillis / 1000);
                    // The retry is only scheduled when the network is up and a track is current;
                    // otherwise the service stays as the error left it.
                    if (DeviceUtils.isNetworkAvailable(MusicService.this) && MusicService.this.currentTrack != null) {
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // resume=true keeps the downloader's current task instead of
                                // swapping it, so the stream restarts for the same chapter about
                                // 2.5 s after the error.
                                MusicService.this.prepareTrack(true);
                            }
                        }, 2488L);
                    }
                }

            }

            @Override
            public void onPrepared() {
                // After stopPlayback sets stopped, prepared events are ignored until clearStopped
                // is called.
                if (!MusicService.this.stopped) {
                    MusicService.this.setVolume(MusicService.this.volume);
                    MusicService.this.onPlaybackReady();
                    // Unless the caller set a position on purpose, the stored last-seen time of
                    // this chapter is loaded. A missing record means starting at 0.
                    if (!MusicService.this.userRequested) {
                        MusicService.this.busy = true;
                        // Blocking database lookups run here on the player's callback thread,
                        // reached through the session's account profile.
                        MusicService.this.userData = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId(), MusicService.this.audiobook.getBookId(), MusicService.this.appContext, true);
                        MusicService.this.chapters = MusicService.this.userData.getChapters(MusicService.this.appContext);
                        // The chapter record is looked up by the one-based number chapterIndex + 1
                        // under the user data of AudioBook.getCurrent().
                        ObAudioChapterData chapterData = ObAudioChapterData.find(ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId(), AudioBook.getCurrent().getBookId(), MusicService.this.appContext, true).getId(), MusicService.this.chapterIndex + 1, MusicService.this.appContext);
                        if (chapterData == null) {
                            MusicService.this.position = 0L;
                        } else {
                            MusicService.this.position = chapterData.getLastseen();
                        }
                    } else {
                        MusicService.this.userRequested = false;
                    }

                    MusicService.this.ready = true;
                    // Read only after preparation; getDurationSeconds returns 0 for an unprepared
                    // player.
                    MusicService.this.duration = MusicService.this.getDurationSeconds();
                    MusicService.this.prepared = true;
                    // The actual seek or start happens one second later; see seekAfterDelay.
                    MusicService.this.seekAfterDelay();
                    MusicService.this.blocked = false;
                    MusicService.this.setLoading(false);
                    // Start listeners run on their own maximum-priority thread, not on the thread
                    // that delivered the prepared event.
                    Thread startThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MusicService.this.dispatchStart();
                        }
                    });
                    startThread.setPriority(Thread.MAX_PRIORITY);
                    startThread.start();
                }

            }

            @Override
            public void onTrackLoaded() {
                // Each loaded track kicks off prefetching of the next incomplete chapter.
                MusicService.this.downloadNextChapter();
            }
        };
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public void addListener(PlaybackListener listener) {
        this.listeners.add(listener);
    }

    public boolean removeListener(PlaybackListener listener) {
        return this.listeners.remove(listener);
    }

    public boolean isPlayerActive() {
        // Requires a player; after onDestroy player is null.
        return this.player.isPrepared();
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void stopPlayback() {
        // Every step is inside one try, so a failure part way through skips the remaining steps
        // silently.
        try {
            // The position is read here, before the player is stopped, and written to the database
            // on a background thread.
            this.saveCurrent();
            if (this.player != null) {
                this.player.stop();
            }

            // The singleton player is stopped and reset as well, separately from this.player.
            playbackThread = null;

            try {
                if (NativeAudioPlayer.getInstance() != null) {
                    if (NativeAudioPlayer.getInstance().isPlaying()) {
                        NativeAudioPlayer.getInstance().stop();
                    }

                    NativeAudioPlayer.getInstance().reset();
                }
            } catch (Exception ignored) {
            }

            this.started = false;
            // stopped suppresses notifications and prepared handling until clearStopped.
            this.stopped = true;
            // Notification id 8001 is the one posted by showNotification.
            this.notificationManager.cancel(8001);
        } catch (Exception ignored) {
        }

    }

    public void clearStopped() {
        this.stopped = false;
    }

    public void setPlayerListener(PlaybackStateListener listener) {
        this.playerListener = listener;
    }

    public List<AudioDownloadInfo> getPlayers() {
        return this.players;
    }

    public NativeAudioPlayer getPlayer() {
        return this.player == null ? null : this.player;
    }

    public void setCallback(ServiceBindListener callback) {
        this.callback = callback;
    }

    public boolean isReady() {
        return this.ready;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder is created in the constructor; this only recreates it if it was cleared.
        if (this.binder == null) {
            this.binder = new MusicService.LocalBinder();
        }

        return this.binder;
    }

    public static MusicService getInstance() {
        return instance;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoResume() {
        return this.autoResume;
    }

    public int getDuration() {
        return this.duration;
    }

    public void seekAfterDelay() {
        // The one-second delay runs on the main-thread handler; onDestroy removes any pending
        // delay.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MusicService.this.resumeSeek) {
                    MusicService.this.startPlayback();
                } else {
                    // The int cast applies to position before the multiplication, so 90 s becomes
                    // seekTo(90000).
                    MusicService.this.player.seekTo((int) MusicService.this.position * 1000);
                }

                MusicService.this.dispatchTick();
            }
        }, 1000L);
    }

    public void updatePosition() {
        // Whole seconds, truncated from milliseconds.
        this.position = (long) (this.player.getCurrentPosition() / 1000);
    }

    public void prepareTrack(boolean resume) {
        // An empty or null playlist tears the service down through onDestroy instead of preparing
        // anything.
        if (this.players != null && this.players.size() > 0) {
            this.currentTrack = (AudioDownloader) this.players.get(this.chapterIndex);
            if (this.currentTrack != null) {
                try {
                    // When not resuming and the downloader's next task writes to a different cache
                    // file, prefetch and stopTask are called before startDownload. Errors there
                    // are only printed.
                    if (!resume && !this.currentTrack.getCacheFile().getName().equals(this.currentTrack.getNextTask().getCacheFile().getName())) {
                        this.currentTrack.prefetch();
                        this.currentTrack.stopTask();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // startDownload(this) begins the stream; the listener from buildPlaylist then
                // loads the track into the player.
                this.currentTrack.startDownload(this);
            }
        } else {
            this.onDestroy();
        }

    }

    public void checkTrackDownload() {
        // Any exception, including a null current chapter or a missing task, is printed and
        // ignored.
        try {
            this.currentTrack = (AudioDownloader) this.players.get(this.chapterIndex);
            // If the downloader's next task targets this chapter's own cache file and that file is
            // incomplete, the task is stopped and resumed on the main thread from the player's
            // buffered length.
            if (this.currentTrack.getNextTask().getCacheFile().getName().equals(this.currentTrack.getCacheFile().getName())) {
                if (this.currentTrack.getCacheFile().length() != this.currentTrack.getExpectedLength()) {
                    this.currentTrack.getTask().stop();
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Resuming from getBufferedLength continues the download where the
                            // player's data ends, e.g. at byte 400000 of a partly cached chapter.
                            MusicService.this.currentTrack.getTask().setPosition(MusicService.this.player.getBufferedLength());
                            MusicService.this.currentTrack.resumeDownload();
                        }
                    });
                }
            } else {
                // When the next task targets another file, that download is paused.
                this.currentTrack.pauseDownload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void downloadNextChapter() {
        // Without a connection nothing is prefetched; the next onTrackLoaded or onComplete tries
        // again.
        if (this.isNetworkAvailable()) {
            try {
                if (this.audiobook != null) {
                    int chapterCount = this.audiobook.getChapters().size();
                    // Single-chapter books and fully downloaded books skip prefetching.
                    if (chapterCount > 1 && !this.allDownloaded) {
                        Iterator<String> iterator = this.filePaths.iterator();
                        long downloadedSize = 0L;
                        while (iterator.hasNext()) {
                            String path = iterator.next();
                            downloadedSize = (new File(path)).length() + downloadedSize;
                        }

                        // Equality is exact: the walk stops only when the summed file sizes match
                        // totalSize byte for byte.
                        if (this.totalSize == downloadedSize) {
                            this.allDownloaded = true;
                            this.dispatchDownloadDone();
                            return;
                        }

                        // The first call after a stream starts begins at the current chapter and
                        // attaches the current track's listener.
                        if (this.downloadIndex == -1) {
                            this.downloadIndex = this.chapterIndex;
                            this.currentTrack.attachListener();
                        }

                        // The index wraps after the last chapter. For example, with 5 chapters and
                        // chapterIndex 3 it goes 3 to 4, and a later call goes 4 to 0.
                        if (this.downloadIndex == chapterCount - 1) {
                            this.downloadIndex = 0;
                        } else {
                            ++this.downloadIndex;
                        }

                        // Keeps the index within players even if the playlist size differs from
                        // the book's chapter count.
                        this.downloadIndex %= this.players.size();
                        AudioDownloader nextTrack = (AudioDownloader) this.players.get(this.downloadIndex);
                        // A chapter whose file already has its expected length is skipped.
                        if (nextTrack.getCacheFile().length() == nextTrack.getExpectedLength()) {
                            Log.d("Download.audio", nextTrack.getCacheFile().getName() + " is loaded, go find next chapter");
                            // Each recursive call re-sums the file sizes, so once every file
                            // matches its expected length the totalSize check above ends the walk.
                            this.downloadNextChapter();
                        } else {
                            Log.d("Download.audio", nextTrack.getCacheFile().getName() + " is start downloading");
                            nextTrack.startNextAudio();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onCreate() {
        // started is reset so the first onStartCommand runs the restore path.
        super.onCreate();
        this.started = false;
        // The native player is a process-wide singleton; this service keeps a reference to it and
        // installs its callback.
        NativeAudioPlayer.createInstance();
        this.player = NativeAudioPlayer.getInstance();
        this.player.setListener(this.playerCallback);
        this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once for STREAM_MUSIC with AUDIOFOCUS_GAIN; only a permanent loss is
        // acted upon.
        this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        this.addListener(this.defaultListener);
        // The playlist is rebuilt only when no book is loaded or the current book id differs, and
        // any playing audio is paused first.
        if (this.audiobook == null || this.audiobook.getBookId() != AudioBook.getCurrent().getBookId()) {
            if (this.isPlaying()) {
                this.togglePlayPause();
            }

            this.audiobook = AudioBook.getCurrent();
            this.buildPlaylist();
        }

        // instance is published last, after the player and playlist exist.
        instance = this;
    }

    @TargetApi(16)
    private void updateNotification() {
        // Nothing is posted after stopPlayback.
        if (!this.stopped) {
            try {
                // Title and chapter name come from the current chapter's downloader; an empty
                // playlist or bad index is printed and skipped.
                this.showNotification(this.players.get(this.getChapterIndex()).getTitle(), this.players.get(this.getChapterIndex()).getChapterName(), this.isLoading() ? "Loading, plase wait" : "");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @TargetApi(16)
    private void showNotification(String title, String chapterName, String status) {
        // Checked again here because this method is also reached from other callbacks.
        if (!this.stopped) {
            Intent activityIntent = new Intent(this, PlaybackActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Intent prevIntent = new Intent(this, MusicService.class);
            Intent playIntent = new Intent(this, MusicService.class);
            Intent nextIntent = new Intent(this, MusicService.class);
            Intent exitIntent = new Intent(this, MusicService.class);
            prevIntent.putExtra("AudioAction", "audio_prev");
            playIntent.putExtra("AudioAction", "audio_play");
            nextIntent.putExtra("AudioAction", "audio_next");
            exitIntent.putExtra("AudioAction", "audio_exit");
            // The four service intents differ only in their AudioAction extra, and PendingIntent
            // matching ignores extras. The distinct request codes 1001 to 1004 keep them separate.
            final PendingIntent prevPending = PendingIntent.getService(this.appContext, 1001, prevIntent, 0);
            final PendingIntent playPending = PendingIntent.getService(this.appContext, 1002, playIntent, 0);
            final PendingIntent nextPending = PendingIntent.getService(this.appContext, 1003, nextIntent, 0);
            PendingIntent exitPending = PendingIntent.getService(this.appContext, 1004, exitIntent, 0);
            PendingIntent contentPending = PendingIntent.getActivity(this.appContext, 1005, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The builder is made on every call but used only while notification is still null.
            final NotificationCompat.Builder builder = (new NotificationCompat.Builder(this.appContext)).setOngoing(false).setSmallIcon(this.isPlaying() ? R.drawable.ic_play : R.drawable.ic_pause).setContentTitle(this.audiobook.getTitle()).setContentText(this.audiobook.getName()).setContentIntent(contentPending);
            // The RemoteViews is created once and reused, so click intents set on an earlier call
            // stay attached.
            if (this.remoteViews == null) {
                this.remoteViews = new RemoteViews(this.getPackageName(), R.layout.notification_player);
            }

            this.remoteViews.setTextViewText(R.id.title_text, title);
            this.remoteViews.setTextViewText(R.id.chapter_text, chapterName);
            this.remoteViews.setTextViewText(R.id.status_text, status);
            // While loading, the status text is replaced whatever status was passed.
            if (this.isLoading()) {
                this.remoteViews.setTextViewText(R.id.status_text, "Loading, please wait...");
            }

            // The close button is wired even while loading; it sends audio_exit.
            this.remoteViews.setOnClickPendingIntent(R.id.close_button, exitPending);
            // Until a bitmap has been loaded, the notification is posted only from the image
            // callback below.
            if (this.albumArt != null) {
                this.remoteViews.setImageViewResource(R.id.play_button, this.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
                // Prev, play and next are wired only when not loading.
                if (!this.isLoading()) {
                    this.remoteViews.setOnClickPendingIntent(R.id.previous_button, prevPending);
                    this.remoteViews.setOnClickPendingIntent(R.id.play_button, playPending);
                    this.remoteViews.setOnClickPendingIntent(R.id.next_button, nextPending);
                }

                // After the first build only icon, flags and bigContentView change, so the title
                // and text from the first build stay.
                if (this.notification == null) {
                    this.notification = builder.build();
                }

                this.notification.icon = this.isPlaying() ? R.drawable.ic_play : R.drawable.ic_pause;
                // FLAG_NO_CLEAR keeps it from being cleared by the user; stopPlayback, onDestroy
                // and onTaskRemoved cancel it.
                this.notification.flags = Notification.FLAG_NO_CLEAR;
                this.notification.bigContentView = this.remoteViews;
                if (!this.stopped) {
                    this.notificationManager.notify(8001, this.notification);
                }
            } else {
                // A failed or cancelled load leaves albumArt null, so nothing is posted now and
                // the next call tries the load again.
                ImageLoader.getInstance().loadImage(this.audiobook.getAuthor(), AppConfig.getInstance().getImageOptions().build(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The bitmap is cached in albumArt, so later updates take the direct path
                        // above.
                        MusicService.this.albumArt = loadedImage;
                        MusicService.this.remoteViews.setImageViewBitmap(R.id.cover_image, MusicService.this.albumArt);
                        MusicService.this.remoteViews.setImageViewResource(R.id.play_button, MusicService.this.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
                        if (!MusicService.this.isLoading()) {
                            MusicService.this.remoteViews.setOnClickPendingIntent(R.id.previous_button, prevPending);
                            MusicService.this.remoteViews.setOnClickPendingIntent(R.id.play_button, playPending);
                            MusicService.this.remoteViews.setOnClickPendingIntent(R.id.next_button, nextPending);
                        }

                        if (MusicService.this.notification == null) {
                            MusicService.this.notification = builder.build();
                        }

                        MusicService.this.notification.icon = MusicService.this.isPlaying() ? R.drawable.ic_play : R.drawable.ic_pause;
                        MusicService.this.notification.flags = Notification.FLAG_NO_CLEAR;
                        MusicService.this.notification.bigContentView = MusicService.this.remoteViews;
                        if (!MusicService.this.stopped) {
                            MusicService.this.notificationManager.notify(8001, MusicService.this.notification);
                        }

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            }
        }

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private void buildPlaylist() {
        // With no book nothing changes and the previous players list is kept.
        if (this.audiobook != null) {
            this.players = new ArrayList<>();
            this.filePaths.clear();
            this.totalSize = 0L;
            // The playlist follows the book's chapter order, so list index n is chapter n + 1 in
            // the database records.
            Iterator<AudioChapter> chapterIterator = this.audiobook.getChapters().iterator();

            while (chapterIterator.hasNext()) {
                final AudioChapter chapter = chapterIterator.next();
                String[] segments = chapter.getFileUrl().split("/");
                String fileName = segments[segments.length - 1];
                final AudioDownloader downloader = new AudioDownloader(chapter, this.appContext);
                // totalSize and filePaths must be filled in the same pass as players, since
                // downloadNextChapter relies on all three lining up.
                this.totalSize += downloader.getExpectedLength();
                this.filePaths.add(downloader.getCacheFile().getPath());
                // Runnables from the downloader are handed to each PlaybackListener's onRunnable.
                downloader.addUiDispatcher(new AudioDownloader.UiDispatcher() {
                    @Override
                    public void dispatch(Runnable runnable) {
                        MusicService.this.dispatchRunnable(runnable);
                    }
                }, this.activity);
                // Each chapter gets its own listener instance, so chapterSaved is tracked per
                // downloader.
                downloader.addListener(new DownloadListener() {
                    // Stops the downloaded-chapter record from being written twice; it is set on
                    // the worker thread.
                    boolean chapterSaved = false;

                    @Override
                    public void onStreamStart() {
                        // A new stream restarts prefetching from the current chapter.
                        MusicService.this.downloadIndex = -1;
                        if (MusicService.this.player != null) {
                            // The stream offset is the chapter's expected byte length, truncated
                            // to int.
                            MusicService.this.player.setStreamOffset((int) downloader.getExpectedLength());

                            try {
                                // If loading fails nothing is scheduled, and the loading flag is
                                // left as it was.
                                MusicService.this.player.loadTrack(downloader);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }

                            // This poll runs once per second until the player reports it is
                            // serving, then plays the cached file by name.
                            MusicService.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!MusicService.this.player.isServing()) {
                                            // Re-posting itself keeps the poll going while the
                                            // server is not yet up.
                                            MusicService.this.handler.postDelayed(this, 1000L);
                                        } else if (downloader != MusicService.this.currentTrack) {
                                            // A chapter switch made this downloader stale, so the
                                            // poll ends without playing.
                                            MusicService.this.handler.removeCallbacks(this);
                                        } else {
                                            // Plays only if this downloader is still the current
                                            // track.
                                            MusicService.this.player.playLocal(downloader.getFile().getName());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, 1000L);
                            // Posted without delay, so the server normally starts before the first
                            // poll one second later; a stale downloader does nothing.
                            MusicService.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (downloader != MusicService.this.currentTrack) {
                                            MusicService.this.handler.removeCallbacks(this);
                                        } else {
                                            // Loading stays on until onStreamReady or onPrepared
                                            // clears it.
                                            MusicService.this.setLoading(true);
                                            MusicService.this.player.startServer();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }

                    }

                    @Override
                    public void onComplete() {
                        // Chapter end is reported, then the next incomplete chapter is prefetched,
                        // then the download is recorded.
                        MusicService.this.dispatchChapterEnd();
                        MusicService.this.downloadNextChapter();
                        if (!this.chapterSaved) {
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The database work runs on a background thread.
                                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                    // The book's user data is saved first so its id can be used to
                                    // find the chapter records.
                                    ObAudioUserData bookData = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId(), AudioBook.getCurrent().getBookId(), MusicService.this.appContext, true);
                                    bookData.save(MusicService.this.appContext);
                                    Iterator<ObAudioChapterData> iterator = ObAudioChapterData.findAll(bookData.getId(), MusicService.this.appContext).iterator();

                                    ObAudioChapterData chapterData;
                                    // Searches the chapter records for this chapter's number and
                                    // ends with null when none matches.
                                    do {
                                        if (!iterator.hasNext()) {
                                            chapterData = null;
                                            break;
                                        }

                                        chapterData = iterator.next();
                                    } while (chapterData.getChapter() != chapter.getNumber());

                                    // A missing record is created from the book data and the
                                    // chapter.
                                    if (chapterData == null) {
                                        chapterData = new ObAudioChapterData(bookData, chapter);
                                    }

                                    // The record is marked downloaded and stores the absolute
                                    // cache path for playback from the stored file.
                                    chapterData.setDownloaded(true);
                                    chapterData.setPath(downloader.getCacheFile().getAbsolutePath());
                                    chapterData.save(MusicService.this.appContext);
                                    chapterSaved = true;
                                    // Set only after the record has been saved.
                                    MusicService.this.ready = true;
                                }
                            })).start();
                        }

                    }

                    @Override
                    public void onProgress(AudioDownloader track, int progress) {
                        int index;
                        // -1 means the progress belongs to the current chapter's stream; otherwise
                        // it is reported under the prefetch index, e.g. chapter 4 while chapter 3
                        // plays.
                        if (MusicService.this.downloadIndex == -1) {
                            index = MusicService.this.chapterIndex;
                        } else {
                            index = MusicService.this.downloadIndex;
                        }

                        MusicService.this.dispatchTrackChange(track, index, progress);
                    }

                    @Override
                    public void onBufferUpdate(int value) {
                    }

                    @Override
                    public void onStreamReady() {
                        // Clears the loading flag set when the server started.
                        MusicService.this.setLoading(false);
                    }

                    @Override
                    public void onPaused() {
                    }

                    @Override
                    public void onData(byte[] data) {
                        // Null or empty chunks are skipped; other bytes are appended to the
                        // player's stream.
                        if (data != null && data.length != 0) {
                            MusicService.this.player.appendData(data);
                        }

                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onError() {
                    }
                });
                this.players.add(downloader);
            }
        }

    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent returns 0, which is Service.START_STICKY_COMPATIBILITY; handled intents
        // return 1, Service.START_STICKY.
        int result = 0;
        if (intent != null) {
            // Listeners hear onBeforeChange for every non-null start intent, action or not.
            this.dispatchBeforeChange();

            try {
                if (intent.hasExtra("AudioAction")) {
                    // Notification actions are handled here and return 1 at once, skipping the
                    // first-start path below.
                    if (intent.getStringExtra("AudioAction").equals("audio_prev")) {
                        // Clearing pendingAdvance makes the next chapter completion only re-arm it
                        // instead of advancing again.
                        this.setPendingAdvance(false);
                        this.playPrevious();
                    } else if (intent.getStringExtra("AudioAction").equals("audio_next")) {
                        this.setPendingAdvance(false);
                        this.playNext(false);
                    } else if (intent.getStringExtra("AudioAction").equals("audio_play")) {
                        // An attached MediaPlayer that is playing is told to stop before this
                        // service toggles its own playback.
                        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                            this.pauseCallback.onStop();
                        }

                        this.togglePlayPause();
                    } else if (intent.getStringExtra("AudioAction").equals("audio_exit")) {
                        this.dispatchExit();
                    }

                    // Any exception in action handling is printed and still returns 1.
                    return 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }

            try {
                // Only the first plain start after onCreate or onDestroy restores state; later
                // ones just return 1.
                if (!this.started) {
                    this.started = true;
                    this.ready = true;
                    this.setLoading(true);
                    Context baseContext = this.appContext;
                    if (this.appContext == null) {
                        baseContext = this;
                    }

                    // The book check is repeated here in case the current book changed after
                    // onCreate.
                    if (this.audiobook == null || this.audiobook.getBookId() != AudioBook.getCurrent().getBookId()) {
                        if (this.isPlaying()) {
                            this.togglePlayPause();
                        }

                        this.audiobook = AudioBook.getCurrent();
                        this.buildPlaylist();
                    }

                    // A final copy of the context for use inside the worker thread.
                    final Context saveContext = baseContext;
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The last-seen lookup and track preparation run on a background
                            // thread.
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                            // A null result means this user has never opened the book.
                            MusicService.this.lastSeen = ObAudioLastseen.find(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId(), MusicService.this.audiobook.getBookId(), saveContext);
                            MusicService.this.previousIndex = MusicService.this.chapterIndex;
                            // A missing record is created and saved at chapter 0, so playback
                            // starts from the first chapter.
                            if (MusicService.this.lastSeen == null) {
                                MusicService.this.lastSeen = new ObAudioLastseen();
                                MusicService.this.lastSeen.setAudiobookId(MusicService.this.audiobook.getBookId());
                                MusicService.this.lastSeen.setChapter(0);
                                MusicService.this.lastSeen.setUserId(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId());
                                MusicService.this.lastSeen.save(saveContext);
                                MusicService.this.chapterIndex = 0;
                            } else {
                                // The stored chapter is zero-based and used directly as the
                                // playlist index.
                                MusicService.this.chapterIndex = MusicService.this.lastSeen.getChapter();
                            }

                            MusicService.this.busy = false;
                            // If the stored chapter is not below players.size(), no track is
                            // prepared.
                            if (MusicService.this.players.size() > MusicService.this.chapterIndex) {
                                MusicService.this.prepared = false;
                                MusicService.this.prepareTrack(false);
                                // The notification update is posted to the handler made on the
                                // thread that created the service.
                                MusicService.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MusicService.this.updateNotification();
                                    }
                                });
                            }

                        }
                    })).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            result = 1;
        }

        return result;
    }

    public void pauseTrack() {
        // Pausing happens first; the rest only runs when the player is prepared.
        this.player.pause();
        if (this.player.isPrepared()) {
            // The check uses the previously stored position. With position 30 and a 600 s
            // duration, the current position is read; a stored position outside 0 up to the
            // duration gives 0.
            if (this.position >= 0L && this.position < (long) (this.player.getDuration() / 1000)) {
                this.position = (long) (this.player.getCurrentPosition() / 1000);
            } else {
                this.position = 0L;
            }

            // Pause listeners and the state listener hear about it only for a prepared player.
            this.dispatchPause();
            if (this.playerListener != null) {
                this.playerListener.onStopped();
            }
        }

    }

    public void releasePlayer() {
        // With a player present, currentTrack must already be set.
        if (this.player != null) {
            this.currentTrack.stopTask();
            this.currentTrack.prefetch();
            this.player.release();
            this.player.stopServer();
        }

    }

    public void startPlayback() {
        try {
            // Seconds to milliseconds, e.g. position 125 gives seekTo(125000).
            long positionMillis = this.position * 1000L;
            this.player.seekTo((int) positionMillis);
            this.player.start();
            // Speed is applied after start(), matching the rule on setSpeed.
            this.applySpeed();
            if (this.playerListener != null) {
                this.playerListener.onStarted();
            }

            // Re-enabled each time playback starts.
            this.autoResume = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setVolume(float volume) {
    }

    public float getVolume() {
        return this.volume;
    }

    /**
     * The speed is kept for every chapter and applied to the player while it plays (a playback
     * speed given to a paused MediaPlayer would start it).
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (this.isPlaying()) {
            this.applySpeed();
        }
    }

    public float getSpeed() {
        return this.speed;
    }

    private void applySpeed() {
        // PlaybackParams needs API 23; on older systems the speed is stored but has no effect.
        if (Build.VERSION.SDK_INT >= 23) {
            this.player.setPlaybackParams(new PlaybackParams().setSpeed(this.speed));
        }
    }

    private void restartTrack() {
        // resetTo does not use its argument; it re-prepares whatever chapterIndex already points
        // at, so callers set chapterIndex first.
        this.resetTo(0);
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
    }

    private void resetTo(int index) {
        // Stop, mark loading, clear prepared and re-prepare, in that order, so onPrepared later
        // performs the restore and seek.
        playbackThread = null;
        this.player.stop();
        this.setLoading(true);

        try {
            // prepareTrack(false) may swap the downloader's task before starting the download.
            this.prepared = false;
            this.prepareTrack(false);
            this.updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean isCurrentEmpty() {
        // True when no bytes of the current chapter are cached; together with the network check it
        // decides whether a switch can be made.
        return this.players.get(this.chapterIndex).getCacheFile().length() <= 0L;
    }

    public void resumeOrPlay() {
        // Does nothing after stopPlayback.
        if (!this.stopped) {
            // Sample mode replays the same chapter from 0 and saves that position.
            if (this.isSampleMode()) {
                this.pauseTrack();
                this.seekTo(0L, true);
                this.startPlayback();
            } else {
                // Advances with a reset save of the finished chapter, then re-arms pendingAdvance
                // in every non-sample case.
                if (this.isPendingAdvance()) {
                    this.saveProgress(true);
                    this.playNext(true);
                }

                this.setPendingAdvance(true);
            }
        }

    }

    public void saveCurrent() {
        this.saveProgress(false);
    }

    // Runs on a background thread; with resetPosition the chapter's last-seen time is stored as 0.
    public void saveProgress(final boolean resetPosition) {
        // Position and chapter are captured on the calling thread, so a chapter switch right after
        // this call does not change what is saved.
        final long currentSeconds = this.getCurrentPositionSeconds();
        final int currentChapter = this.getChapterIndex();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                long lastseen = 0L;
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // A position of 0 skips every write, the last-seen record included.
                if (currentSeconds != 0L) {
                    Context context = MusicService.this.appContext;
                    if (MusicService.this.appContext == null) {
                        context = MusicService.this;
                    }

                    if (MusicService.this.audiobook != null) {
                        // Loaded once and then reused across saves.
                        if (MusicService.this.userData == null) {
                            MusicService.this.userData = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId(), MusicService.this.audiobook.getBookId(), MusicService.this.appContext, true);
                        }

                        MusicService.this.chapters = MusicService.this.userData.getChapters(MusicService.this.appContext);
                        Iterator<ObAudioChapterData> iterator = MusicService.this.chapters.iterator();

                        while (iterator.hasNext()) {
                            ObAudioChapterData chapterData = iterator.next();
                            // Chapter records are one-based, so chapterIndex 2 matches chapter 3.
                            if (chapterData.getChapter() == currentChapter + 1) {
                                if (!resetPosition) {
                                    long current = currentSeconds;
                                    // A position beyond the chapter duration is stored as 0, e.g.
                                    // 605 s against a 600 s chapter.
                                    if (current <= (long) MusicService.this.duration) {
                                        lastseen = current;
                                    }
                                }

                                chapterData.setDownloaded(true);
                                // With resetPosition the record gets 0 even though the chapter is
                                // marked downloaded.
                                chapterData.setLastseen(lastseen);
                                chapterData.save(MusicService.this.appContext);
                                break;
                            }
                        }

                        // The book-level last-seen record is created on first save for this user
                        // and book.
                        ObAudioLastseen lastseenRecord = ObAudioLastseen.find(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId(), MusicService.this.audiobook.getBookId(), context);
                        if (lastseenRecord == null) {
                            lastseenRecord = new ObAudioLastseen();
                            lastseenRecord.setUserId(SessionManager.getInstance().getSession().getAccount().getProfile().getUserId());
                            lastseenRecord.setAudiobookId(MusicService.this.audiobook.getBookId());
                        }

                        // The chapter index is stored zero-based, and the time is always
                        // currentSeconds, even when resetPosition zeroed the chapter record.
                        lastseenRecord.setChapter(currentChapter);
                        lastseenRecord.setTime(currentSeconds);
                        lastseenRecord.save(context);
                        // The notification refresh is handed back to the handler's thread.
                        MusicService.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MusicService.this.updateNotification();
                            }
                        });
                    }
                }

            }
        })).start();
    }

    @Override
    public void onDestroy() {
        // Clearing started lets a later onStartCommand run the restore path again.
        this.started = false;
        // the delayed seek and the serving poll read the player, which is dropped below
        this.handler.removeCallbacksAndMessages(null);
        this.audioManager.abandonAudioFocus(this.focusListener);
        // The chapter files stay: they are the stored download that offline listening plays.
        if (this.currentTrack != null) {
            this.currentTrack.prefetch();
            this.currentTrack.stopTask();
        }

        this.notificationManager.cancel(8001);
        // Resetting this lets a new session prefetch again.
        this.allDownloaded = false;
        // Static helpers see no service from here on.
        instance = null;
        // The singleton is reset but not released, and this reference is dropped.
        if (this.player != null) {
            if (this.player.isPrepared()) {
                this.player.stop();
            }

            this.player.reset();
            this.player = null;
        }

        playbackThread = null;
        // The bind callback receives this service during teardown.
        if (this.callback != null) {
            this.callback.onServiceBound(this);
        }

        // Listener lists and the playlist are emptied; a later onCreate re-registers
        // defaultListener.
        this.listeners.clear();
        this.startListeners.clear();
        this.players.clear();
        // stopSelf follows super.onDestroy so the service is also stopped when onDestroy was
        // called directly from prepareTrack.
        super.onDestroy();
        this.stopSelf();
    }

    public void togglePlayPause() {
        // Needs ready and a live service; otherwise even the notification is not refreshed.
        if (this.ready && getInstance() != null) {
            // When playWhenReady is off or blocked is set, only the notification refresh below
            // happens.
            if (this.playWhenReady && !this.blocked) {
                if (this.player.isPlaying()) {
                    // Pausing clears resumeSeek and saves the position, so a later prepare only
                    // seeks.
                    this.resumeSeek = false;
                    this.pauseTrack();
                    this.saveCurrent();
                } else {
                    // Starting re-arms pendingAdvance so the end of this chapter advances
                    // automatically.
                    this.resumeSeek = true;
                    this.pendingAdvance = true;
                    this.startPlayback();
                }
            }

            // Refreshes the notification so icon and button match the new state.
            this.updateNotification();
        }
    }

    public long getSeekPosition() {
        return this.position;
    }

    public long getCurrentPositionSeconds() {
        // Returns 0 for an unprepared player and also when the call throws, e.g. after onDestroy
        // set the player to null.
        long seconds = 0L;

        try {
            if (this.player.isPrepared()) {
                // Integer division truncates, e.g. 59999 ms gives 59 s.
                seconds = (long) (this.player.getCurrentPosition() / 1000);
            }
        } catch (Exception ignored) {
        }

        return seconds;
    }

    public int getDurationSeconds() {
        // 0 when unprepared, else whole seconds truncated from milliseconds.
        return !this.player.isPrepared() ? 0 : this.player.getDuration() / 1000;
    }

    public boolean isPlaying() {
        return this.player != null && this.player.isPlaying();
    }

    public void seekTo(long seconds, boolean save) {
        // Ignored unless the player is prepared with a non-zero duration.
        if (this.player.getDuration() != 0 && this.player.isPrepared()) {
            long oldPosition = this.position;
            this.position = seconds;
            // Any value from 0 up to the duration is accepted; e.g. 300 on a 600 s chapter seeks
            // to 300000 ms.
            if (this.position >= 0L && this.position <= (long) this.getDurationSeconds()) {
                this.player.seekTo((int) this.position * 1000);
            } else {
                // Out-of-range seeks, such as 700 on a 600 s chapter or a negative value, go to 0
                // and pause.
                this.position = 0L;
                this.player.seekTo((int) this.position);
                this.pauseTrack();
            }

            // Listeners get both the old and the new position in seconds.
            this.dispatchTime(oldPosition, this.position);
            if (save) {
                this.saveCurrent();
            }
        }

    }

    public void playChapter(int index) {
        // Not user-requested, so onPrepared restores the stored last-seen time.
        this.playChapterNow(index, false);
    }

    public void playChapterNow(int index, boolean requested) {
        // Chapter changes are refused while a track is loading.
        if (!this.isLoading()) {
            this.setEnded(true);
            int fromIndex = this.chapterIndex;
            this.userRequested = requested;
            // Playback resumes after the switch only if it was playing before.
            this.resumeSeek = this.isPlaying();
            this.pauseTrack();
            this.previousIndex = this.chapterIndex;
            // The index wraps by playlist size, e.g. 7 with 5 chapters becomes 2.
            this.chapterIndex = index % this.players.size();
            // An uncached chapter while offline is refused: the index reverts and listeners get
            // onNetworkWait.
            if (this.isCurrentEmpty() && !DeviceUtils.isNetworkAvailable(this)) {
                this.chapterIndex = this.previousIndex;
                this.dispatchNetworkWait();
            } else {
                // Position 0 is set before re-preparing, and listeners get both indexes.
                this.position = 0L;
                this.restartTrack();
                this.dispatchProgress(fromIndex, this.chapterIndex);
            }
        }

    }

    public void playNext(boolean autoPlay) {
        this.moveNext(false, autoPlay);
    }

    public void moveNext(boolean requested, boolean autoPlay) {
        // Refused while loading or when already on the last chapter, so this path does not wrap to
        // the first chapter.
        if (!this.isLoading() && this.getPlayers().size() != this.getChapterIndex() + 1) {
            this.setEnded(true);
            // Automatic advances save the current position first; user-requested moves skip the
            // save.
            if (!requested) {
                this.saveCurrent();
            }

            this.userRequested = requested;
            // autoPlay forces playback to start after the switch even if paused.
            if (autoPlay) {
                this.resumeSeek = true;
            } else {
                this.resumeSeek = this.isPlaying();
            }

            this.pauseTrack();
            this.previousIndex = this.chapterIndex;
            ++this.chapterIndex;
            this.chapterIndex %= this.players.size();
            if (this.isCurrentEmpty() && !DeviceUtils.isNetworkAvailable(this)) {
                this.chapterIndex = this.previousIndex;
                this.dispatchNetworkWait();
            } else {
                this.position = 0L;
                this.restartTrack();
                this.dispatchNext();
            }
        }

    }

    public void playPrevious() {
        // Refused while loading or on the first chapter.
        if (!this.isLoading() && this.getChapterIndex() != 0) {
            this.setEnded(true);
            this.saveCurrent();
            this.resumeSeek = this.isPlaying();
            this.pauseTrack();
            this.position = 0L;
            this.previousIndex = this.chapterIndex;
            --this.chapterIndex;
            // Adding the size before the modulo keeps the index non-negative, e.g. 3 becomes 2
            // with 5 chapters.
            this.chapterIndex = (this.chapterIndex + this.players.size()) % this.players.size();
            if (this.isCurrentEmpty() && !DeviceUtils.isNetworkAvailable(this)) {
                this.chapterIndex = this.previousIndex;
                this.dispatchNetworkWait();
            } else {
                this.position = 0L;
                this.restartTrack();
                this.dispatchPrevious();
            }
        }

    }

    public int getChapterIndex() {
        try {
            // An empty playlist falls back to the book's chapter count.
            int count = this.players.size();
            if (count == 0) {
                count = this.audiobook.getChapters().size();
            }

            // Normalises the stored index. A zero count throws ArithmeticException, which is
            // printed, and the index is returned unchanged.
            this.chapterIndex %= count;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.chapterIndex;
    }

    public AudioBook getAudiobook() {
        return this.audiobook;
    }

    public void seekToChapter(int index, long seconds) {
        // On the same chapter the seek is saved, and playback restarts if resumeSeek is set.
        if (index == this.chapterIndex) {
            this.seekTo(seconds, true);
            if (this.resumeSeek) {
                this.startPlayback();
            }
        } else if (!this.isLoading()) {
            // On another chapter the index and position are set before re-preparing; onPrepared
            // keeps this position only when userRequested is true.
            this.previousIndex = this.chapterIndex;
            this.chapterIndex = index;
            // Passing through int limits the seconds to the int range.
            this.position = (long) ((int) seconds);
            if (this.isCurrentEmpty() && !DeviceUtils.isNetworkAvailable(this)) {
                this.chapterIndex = this.previousIndex;
                this.dispatchNetworkWait();
            } else {
                this.restartTrack();
            }
        }

    }

    public void setAutoNext(boolean autoNext) {
        this.autoNext = autoNext;
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isSampleMode() {
        return this.sampleMode;
    }

    public void setSampleMode(boolean sampleMode) {
        this.sampleMode = sampleMode;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public void onPlaybackReady() {
    }

    public void addStartListener(MusicService.StartListener listener) {
        this.startListeners.add(listener);
    }

    public void removeStartListener(MusicService.StartListener listener) {
        this.startListeners.remove(listener);
    }

    public void dispatchStart() {
        // Iterates a copy so listeners may add or remove start listeners during the callback.
        Iterator<MusicService.StartListener> iterator = new ArrayList<>(this.startListeners).iterator();

        while (iterator.hasNext()) {
            MusicService.StartListener listener = iterator.next();
            listener.onStart();
        }

    }

    public boolean isLoading() {
        return this.loading;
    }

    public boolean hasPlayer() {
        return this.player != null;
    }

    public AudioBook getAudiobookRef() {
        return this.audiobook;
    }

    @Override
    @TargetApi(14)
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        this.notificationManager.cancel(8001);
    }

    public boolean isNetworkAvailable() {
        // Uses the active network only; no active network counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void setPendingAdvance(boolean pendingAdvance) {
        this.pendingAdvance = pendingAdvance;
    }

    public boolean isPendingAdvance() {
        return this.pendingAdvance;
    }

    public void dispatchNext() {
        // Listeners are called in the order they were added, defaultListener first when it was
        // added before any other.
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onNext();
        }

    }

    public void dispatchPrevious() {
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onPrevious();
        }

    }

    public void dispatchProgress(int fromIndex, int toIndex) {
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onProgress(fromIndex, toIndex);
        }

    }

    public void dispatchPause() {
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onPause();
        }

    }

    public void dispatchTime(long oldPosition, long newPosition) {
        // Positions are in seconds and come from seekTo.
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onTime(oldPosition, newPosition);
        }

    }

    public void dispatchTick() {
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onTick();
        }

    }

    public void dispatchBeforeChange() {
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onBeforeChange();
        }

    }

    public void dispatchNetworkWait() {
        // Sent when an uncached chapter is chosen while offline and the index has been reverted.
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onNetworkWait();
        }

    }

    public void dispatchDownloadDone() {
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onDownloadDone();
        }

    }

    public void dispatchChapterEnd() {
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onChapterEnd();
        }

    }

    public void dispatchTrackChange(AudioDownloader track, int index, int progress) {
        // The index is the current chapter or the prefetch target, as chosen in onProgress.
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onTrackChange(track, index, progress);
        }

    }

    public void dispatchExit() {
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onExit();
        }

    }

    public void dispatchRunnable(Runnable runnable) {
        // Each listener decides how to run the runnable forwarded from a downloader.
        Iterator<PlaybackListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            PlaybackListener listener = iterator.next();
            listener.onRunnable(runnable);
        }

    }

    public void dispatchPrepared() {
        // Locks the list and iterates a copy, so a listener can change the list during onPrepared.
        synchronized (this.listeners) {
            Iterator<PlaybackListener> iterator = new ArrayList<>(this.listeners).iterator();

            while (iterator.hasNext()) {
                PlaybackListener listener = iterator.next();
                listener.onPrepared();
            }

        }
    }

    public static void shutdown() {
        // Does nothing when no service is running.
        if (instance != null) {
            MusicService service = instance;
            if (service.isPlaying()) {
                service.togglePlayPause();
            }

            // Pausing first saves the position through togglePlayPause; stopPlayback then saves
            // again and cancels the notification.
            service.stopPlayback();

            try {
                if (NativeAudioPlayer.getInstance() != null) {
                    if (NativeAudioPlayer.getInstance().isPlaying()) {
                        NativeAudioPlayer.getInstance().stop();
                    }

                    NativeAudioPlayer.getInstance().reset();
                    // Unlike stopPlayback, shutdown also stops the singleton's server.
                    NativeAudioPlayer.getInstance().stopServer();
                }
            } catch (Exception ignored) {
            }

            // Asks Android to stop the service, which leads to onDestroy.
            service.stopSelf();
        }

    }

    public static void pauseInstance() {
        // Toggles only when playing, so calling it while paused does nothing.
        if (instance != null) {
            MusicService service = instance;
            if (service.isPlaying()) {
                service.togglePlayPause();
            }
        }

    }

    public static void playInstance() {
        // Toggles only when not playing, so calling it during playback does nothing.
        if (instance != null) {
            MusicService service = instance;
            if (!service.isPlaying()) {
                service.togglePlayPause();
            }
        }

    }

    public void attachPlayer(MediaPlayer mediaPlayer, PlaybackCallback pauseCallback) {
        // Ignored unless a service instance exists; the pair is used by the audio_play action.
        if (instance != null) {
            this.mediaPlayer = mediaPlayer;
            this.pauseCallback = pauseCallback;
        }

    }

    static {
        // Static defaults, set once when the class loads.
        startPlayAction = "START_PLAY";
        instance = null;
    }

    public static enum PlayState {
        Idle,
        PlaySample,
        Player
    }

    /**
     * Called with onStop before a notification play/pause when the attached MediaPlayer is
     * playing.
     */
    public interface PlaybackCallback {
        void onStop();
    }

    /**
     * Returned from onBind so code in the same package can reach the service object.
     */
    public class LocalBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Notified through dispatchStart on a separate thread after every prepared track.
     */
    interface StartListener {
        void onStart();
    }
}
