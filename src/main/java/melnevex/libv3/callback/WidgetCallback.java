package melnevex.libv3.callback;

import melnevex.libv3.service.shop.WidgetInfo;

/**
 * Events of a browse list with a spinner (WidgetSpinnerLayout): a new spinner entry for a group, and a row tap.
 * Not the same contract as melnevex.libv3.WidgetCallback, which reports grid selections.
 */
public interface WidgetCallback {
    void onSizeChanged(int selectedIndex, int groupType);

    void onWidgetClick(WidgetInfo widget, int groupType, int selectedIndex, int position);
}
