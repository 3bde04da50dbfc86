/*
 * Receiver for usage-list results: it can be cleared, told the total size and handed the items to
 * show.
 */
package melnevex.lib.v3.download.adapter.usage;

import java.util.List;

public interface UsageItemCallback {
    void clear();

    void setTotalSize(long totalSize);

    void setItems(List<UsageItem> items);
}
