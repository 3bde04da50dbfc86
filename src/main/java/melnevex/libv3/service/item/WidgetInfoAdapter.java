package melnevex.libv3.service.item;

import melnevex.libv3.service.shop.WidgetInfo;

/**
 * A shop widget as a cover item: the widget's title and image.
 */
public class WidgetInfoAdapter implements CoverItem {
    private final WidgetInfo widget;

    public WidgetInfoAdapter(WidgetInfo widget) {
        this.widget = widget;
    }

    @Override
    public String getTitle() {
        return widget.getTitle();
    }

    @Override
    public String getImageUrl() {
        return widget.getImageUrl();
    }
}
