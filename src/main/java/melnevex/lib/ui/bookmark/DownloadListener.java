/*
 * Declares a pair of no-argument callbacks, one for a download's start and one for its finish.
 */
package melnevex.lib.ui.bookmark;

public interface DownloadListener {
    void onDownloadStarted();
    void onDownloadFinished();
}
