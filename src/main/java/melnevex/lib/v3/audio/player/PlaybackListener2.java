package melnevex.lib.v3.audio.player;

import java.io.FileDescriptor;

/**
 * Events of NativeAudioPlayer.
 */
public interface PlaybackListener2 {

    void onPause();

    void onStart();

    void onStop();

    void onCompleted();

    void onBuffering(int percent);

    void onSourceSet(String path);

    void onDescriptorSet(FileDescriptor descriptor);

    void onRelease();

    void onReset();

    void onPrepared();

    void onError(int what, int extra, int positionMillis);

    /**
     * A complete chapter file has been decrypted into the stream buffer.
     */
    void onTrackLoaded();
}
