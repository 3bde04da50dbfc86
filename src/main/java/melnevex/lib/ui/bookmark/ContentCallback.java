/*
 * Declares callbacks for completion, a text message, and page, range and index changes.
 */
package melnevex.lib.ui.bookmark;

public interface ContentCallback {
    void onDone();
    void onMessage(String message);
    void onPageChanged(int page);
    void onRangeSet(int min, int max);
    void onIndexChanged(int index);
}
