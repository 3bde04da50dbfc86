/*
 * Callback contract for paged, filtered item lists: page selection and ranges, item moves within a
 * row, filter changes, widget updates, and pages added or removed.
 */
package melnevex.libv3;

import melnevex.libv3.service.shop.WidgetInfo;

public interface ItemEventListener {

    void onPageSelected(int newPage);

    void onRangeSelected(int from, int to);

    void onItemMoved(int from, int to, int row);

    void onFilterChanged(String filter, int offset);

    void onWidgetUpdated(WidgetInfo i, int row, String link, int position);

    void onPageRemoved(int from);

    void onPageAdded(int to);

}
