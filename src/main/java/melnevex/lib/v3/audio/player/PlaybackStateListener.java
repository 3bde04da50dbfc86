/*
 * Callbacks for playback having started or stopped.
 */
package melnevex.lib.v3.audio.player;

public interface PlaybackStateListener {
	void onStarted();
	void onStopped();
}
