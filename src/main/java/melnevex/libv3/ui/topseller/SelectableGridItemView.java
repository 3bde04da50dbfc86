/*
 * Shows one widget's title and cover in the top-book card layout and switches its background
 * between the selected colour and transparent. The constructor inflates the layout into this view
 * before bindData looks up the title and cover views, so setWidget works right after construction.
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
 * A widget card, as TopBookItemView shows it, that can be marked as the selected one.
 */
public class SelectableGridItemView extends BaseLinearView<WidgetInfo> {
    private TextView title;
    private ImageView cover;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = MainApplication.getDisplayOptions();

    public SelectableGridItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.top_book_item, this, true);
        bindData();
    }

    @Override
    protected void bindData() {
        title = (TextView) findViewById(R.id.titleText);
        cover = (ImageView) findViewById(R.id.coverImage);
    }

    public void setWidget(WidgetInfo widget) {
        title.setText(widget.getTitle());
        // A recycled card may still have an earlier load running. Cancelling it and clearing the
        // bitmap keeps the previous cover from showing, or arriving late, while the new one loads.
        imageLoader.cancelDisplayTask(cover);
        cover.setImageBitmap(null);
        imageLoader.displayImage(widget.getImageUrl(), cover, displayOptions);
    }

    public void showSelected() {
        setBackgroundResource(R.color.selected_item_background);
    }

    public void showUnselected() {
        // Transparent rather than a fixed colour, so whatever lies behind the card shows through
        // when it is not selected.
        setBackgroundColor(Color.TRANSPARENT);
    }
}
