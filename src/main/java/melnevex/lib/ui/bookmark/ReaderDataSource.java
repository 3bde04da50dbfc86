/*
 * Declares a reader's content source. It has accessors for the current IssueItem and the
 * PListInfo, and for thumbnails. Pages are available as a list, a count and an Integer-keyed map.
 * It also has loaded, ready, empty and has-content queries, load, unload and reload calls, and a
 * setter for a PageProgressListener.
 */
package melnevex.lib.ui.bookmark;

import java.util.List;
import java.util.Map;

import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.ui.callback.issue.IssueItem;
import melnevex.lib.ui.callback.issue.PageProgressListener;

public interface ReaderDataSource {

    IssueItem getCurrentIssue();
    PListInfo getPListInfo();
    List<ThumbnailInfo> getThumbnails();
    List<PageInfo> getPages();
    int getPageCount();
    Map<Integer, PageInfo> getPageMap();
    boolean isLoaded();
    boolean isReady();
    boolean isEmpty();

    void load();
    void unload();
    void reload();

    boolean hasContent();

    void setPageListener(PageProgressListener listener);
}
