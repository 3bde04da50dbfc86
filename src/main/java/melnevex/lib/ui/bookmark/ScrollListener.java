/*
 * Declares two callbacks, each taking an int milliseconds argument.
 */
package melnevex.lib.ui.bookmark;

public interface ScrollListener {
    void onScrollTo(int milliseconds);
    void onScrollBy(int milliseconds);
}
