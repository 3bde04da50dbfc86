/*
 * Orders WidgetInfo objects ascending by getOrderWidget through the raw Comparator interface,
 * casting both arguments; a widget ordered 2 sorts before one ordered 5, as compareByOrder returns
 * -1.
 */
package melnevex.libv3.ui.feature;

import java.util.Comparator;

import melnevex.libv3.service.shop.WidgetInfo;

public class WidgetOrderComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        WidgetInfo a = (WidgetInfo) o1;
        WidgetInfo b = (WidgetInfo) o2;

        return compareByOrder(a, b);
    }

    public int compareByOrder(WidgetInfo a, WidgetInfo b) {
        int val;
        if (a.getOrderWidget() == b.getOrderWidget())
            val = 0;
        else if (a.getOrderWidget() > b.getOrderWidget())
            val = 1;
        else
            val = -1;
        return val;
    }
}
