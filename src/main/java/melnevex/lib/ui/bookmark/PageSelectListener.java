/*
 * Declares one callback that receives a selected PageInfo.
 */
package melnevex.lib.ui.bookmark;

import melnevex.lib.data.PageInfo;

public interface PageSelectListener {
    void onPageSelected(PageInfo page);
}
