/*
 * Callback receiving the MusicService instance once it is bound.
 */
package melnevex.lib.v3.audio.player;

public interface ServiceBindListener {
	void onServiceBound(MusicService service);
}
