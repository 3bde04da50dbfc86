package melnevex.lib.v3.audio.player;

/**
 * MusicService's listener on its NativeAudioPlayer.
 */
public interface PlayerEventListener extends PlaybackListener2 {
}
