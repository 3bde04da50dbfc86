/*
 * Base class for list items that show a book. The constructor inflates the shared book_item layout
 * into this LinearLayout and finds the title, cover, author and price views for subclasses to
 * fill. calculateDiscount gives the percent reduction from a base price.
 */
package melnevex.libv3.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.ui.custom.V3BookImageViewCustom;

public abstract class BaseBookItemView<T> extends LinearLayout {

    protected TextView titleView;

    protected ImageView coverView;

    protected TextView authorView;

    protected TextView priceView;

    /**
     * The image loader and the display options come from shared singletons, so all items load
     * covers the same way.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    protected DisplayImageOptions displayOptions = MainApplication.getDisplayOptions();

    protected ViewHolder viewHolder;

    protected static class ViewHolder {
        public V3BookImageViewCustom coverImage;
    }

    protected BaseBookItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.book_item, this, true);
        bindViews();
        // coverView and viewHolder.coverImage are both looked up from the cover_image view, typed
        // once as ImageView and once as V3BookImageViewCustom.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.coverImage = (V3BookImageViewCustom) findViewById(R.id.cover_image);
        } else {
            viewHolder = (ViewHolder) getTag();
        }
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.title_text);
        coverView = (ImageView) findViewById(R.id.cover_image);
        authorView = (TextView) findViewById(R.id.author_text);
        priceView = (TextView) findViewById(R.id.price_text);
    }

    /**
     * Rounds the percent reduction to the nearest whole number: a base of 200 and a price of 150
     * give (50 × 100) / 200 = 25. The division is done in float, so a zero base price does not
     * throw. A base of 0 with a price of 0 gives NaN, which rounds to 0; a positive price over a
     * zero base rounds to Integer.MIN_VALUE. A price above the base gives a negative percent.
     */
    protected int calculateDiscount(int basePrice, int price) {
        int discount = Math.round(((basePrice - price) * 100f) / basePrice);
        return discount;
    }

}
