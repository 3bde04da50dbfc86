/*
 * Keeps one MediaPlayer, created lazily and shared through a lazily created singleton. stop resets
 * the player for reuse, while release discards it so the next getPlayer call builds a fresh one.
 */
package melnevex.libv3.utilities;

import android.media.MediaPlayer;

public class MediaPlayerManager {

  private static MediaPlayerManager instance = null;
  private MediaPlayer player = null;

  private MediaPlayerManager() {
  }

  public static MediaPlayerManager getInstance() {
    if (instance == null) {
      instance = new MediaPlayerManager();
    }
    return instance;
  }

  public MediaPlayer getPlayer() {
    if (player == null) {
      player = new MediaPlayer();
    }
    return player;
  }

  public void stop() {
    if (player != null) {
      player.stop();
      // reset returns the player to its idle state, so a new data source can be set on the same
      // instance.
      player.reset();
    }
  }

  /**
   * Pauses the shared player when it is playing; it keeps its position.
   */
  public void pause() {
    if (player != null && player.isPlaying()) {
      player.pause();
    }
  }

  public void release() {
    if (player != null) {
      player.release();
      player = null;
    }
  }
}
