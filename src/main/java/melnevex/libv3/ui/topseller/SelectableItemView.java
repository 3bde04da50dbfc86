/*
 * Shows a widget's title and cover in the book item layout and marks it selected by tinting its
 * background. Inflation into this view happens in the constructor before bindData, because the
 * lookups in bindData find the title and cover only once the layout is attached. After
 * construction, setWidget may be called as often as the view is reused.
 */
package melnevex.libv3.ui.topseller;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.BaseLinearView;

/**
 * A widget cover with its title, as BookItemView shows it, that can be marked as the selected one.
 */
public class SelectableItemView extends BaseLinearView<WidgetInfo> {
    private TextView titleView;
    private ImageView coverView;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = MainApplication.getDisplayOptions();

    public SelectableItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.book_item, this, true);
        bindData();
    }

    @Override
    protected void bindData() {
        titleView = (TextView) findViewById(R.id.title_text);
        coverView = (ImageView) findViewById(R.id.cover_image);
    }

    public void setWidget(WidgetInfo widget) {
        titleView.setText(widget.getTitle());
        // When the view is reused for another widget, the pending load for the old one is dropped
        // and the image cleared. This keeps the old cover from staying on screen, or landing after
        // the new one.
        imageLoader.cancelDisplayTask(coverView);
        coverView.setImageBitmap(null);
        imageLoader.displayImage(widget.getImageUrl(), coverView, displayOptions);
    }

    public void showSelected() {
        setBackgroundResource(R.color.selected_item_background);
    }

    public void showUnselected() {
        // Clears the tint set by showSelected, leaving the parent's background visible.
        setBackgroundColor(Color.TRANSPARENT);
    }
}
