/*
 * Declares callbacks for a double progress value, a loaded page with its number, and cancellation.
 */
package melnevex.lib.ui.callback.issue;

import melnevex.lib.data.PageInfo;

public interface PageProgressListener {
    void onProgress(double value);
    void onPageLoaded(PageInfo page, int pageNumber);
    void onCancel();
}
