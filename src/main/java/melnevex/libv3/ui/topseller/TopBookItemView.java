/*
 * Displays one cover item as a title line plus a cover image, which is loaded asynchronously
 * through the shared Universal Image Loader instance. The constructor inflates the layout, looks
 * up the title view and wraps the cover image in an ImageHolder. setBook then fills both for a
 * given CoverItem.
 */
package melnevex.libv3.ui.topseller;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.service.item.CoverItem;
import melnevex.libv3.ui.base.BaseLinearView;
import melnevex.libv3.ui.custom.V3BookImageViewCustom;

public class TopBookItemView extends BaseLinearView<CoverItem> {
    private ImageHolder holder;
    private TextView title;
    private ImageView cover;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = MainApplication.getDisplayOptions();

    public TopBookItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.top_book_item, this, true);
        // Must follow inflation, because bindData looks up children of the inflated layout.
        bindData();

        if (holder == null) {
            holder = new ImageHolder();
            // The holder points at the same coverImage view that bindData stores in cover.
            holder.image = (V3BookImageViewCustom) findViewById(R.id.coverImage);

        } else {
            holder = (ImageHolder) getTag();
        }
    }

    @Override
    protected void bindData() {
        title = (TextView) findViewById(R.id.titleText);
        cover = (ImageView) findViewById(R.id.coverImage);
    }

    public void setBook(CoverItem model) {
        title.setText(model.getTitle());

        // Cancelling the pending load and clearing the bitmap first stops an earlier cover from
        // showing on this view once it is reused for another item.
        imageLoader.cancelDisplayTask(holder.image);
        holder.image.setImageBitmap(null);
        imageLoader.displayImage(model.getImageUrl(), holder.image, displayOptions);
    }

    static class ImageHolder {
        private V3BookImageViewCustom image;
    }
}
