/*
 * Callback pair for switching between playing and paused.
 */
package melnevex.libv3;

public interface ToggleListener {
    void onPlay();

    void onPause();
}
