package melnevex.lib.v3.audio.player;

import melnevex.lib.v3.audio.player.download.AudioDownloader;

/**
 * Events of MusicService, named after its dispatch methods. onPrepared is dispatched when a
 * chapter has played to its end, onChapterEnd when a chapter's download is complete.
 */
public interface PlaybackListener {

    void onNext();

    void onPrevious();

    void onProgress(int fromIndex, int toIndex);

    void onPause();

    void onTime(long oldPosition, long newPosition);

    void onTick();

    void onPrepared();

    void onBeforeChange();

    void onNetworkWait();

    void onExit();

    void onRunnable(Runnable runnable);

    void onDownloadDone();

    void onTrackChange(AudioDownloader track, int index, int progress);

    void onChapterEnd();
}
