/*
 * Callbacks for widget selection and clicks, each in short and long forms; the click variants also
 * pass two ints.
 */
package melnevex.libv3;

import melnevex.libv3.service.shop.WidgetInfo;

public interface WidgetCallback {
    void onWidgetSelected(WidgetInfo widget);

    void onWidgetClicked(int i, WidgetInfo widget, int j);

    void onWidgetLongSelected(WidgetInfo widget);

    void onWidgetLongClicked(int i, WidgetInfo widget, int j);
}
