package melnevex.lib.v3.audio.player.download;

/**
 * Events of one chapter's download and of the decrypted stream fed to the player.
 */
public interface DownloadListener {

    void onStreamStart();

    void onComplete();

    void onProgress(AudioDownloader track, int progress);

    void onBufferUpdate(int value);

    void onStreamReady();

    void onPaused();

    void onData(byte[] data);

    void onCancelled();

    void onError();
}
