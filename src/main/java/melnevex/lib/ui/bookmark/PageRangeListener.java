/*
 * Declares one callback that receives a new minimum and maximum.
 */
package melnevex.lib.ui.bookmark;

public interface PageRangeListener {
    void onRangeChanged(int min, int max);
}
