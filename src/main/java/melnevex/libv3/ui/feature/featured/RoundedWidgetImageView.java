/*
 * Shows one widget image using rounded display options, with the feature_default drawable as its
 * stub. The constructor inflates the layout and then finds the image view, so showImage can be
 * used right after construction.
 */
package melnevex.libv3.ui.feature.featured;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.BaseLinearView;

public class RoundedWidgetImageView extends BaseLinearView<WidgetInfo> {

    private ImageView imageView;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = MainApplication.getStubRoundedOptions(20,R.drawable.feature_default);

    public RoundedWidgetImageView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.a_hor_rounded_image_view, this, true);

        bindData();
    }

    @Override
    protected void bindData() {
        imageView = (ImageView) findViewById(R.id.imgCover);
    }

    public void showImage(WidgetInfo info) {
        // Cancelling the pending load and clearing the bitmap keep an earlier, slower request or
        // the old picture from appearing in a reused cell.
        imageLoader.cancelDisplayTask(imageView);
        imageView.setImageBitmap(null);
        imageLoader.displayImage(info.getImageUrl(), imageView, displayOptions);
    }
}
