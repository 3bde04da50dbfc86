/*
 * Callback receiving the label text of a chosen playback speed.
 */
package melnevex.lib.v3.audio.player;

public interface SpeedChangeListener {
	void onSpeedSelected(String speed);
}
