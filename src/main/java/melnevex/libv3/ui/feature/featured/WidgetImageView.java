/*
 * Shows one widget image using the application's default display options; the constructor inflates
 * the layout before bindData finds the image view.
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

public class WidgetImageView extends BaseLinearView<WidgetInfo> {

    private ImageView imageView;
     private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = MainApplication.getDisplayOptions();

    public WidgetImageView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.a_hor_image_view, this, true);

        bindData();
    }

    @Override
    protected void bindData() {
        imageView = (ImageView) findViewById(R.id.imgCover);
    }

    public void showImage(WidgetInfo info) {
        // Cancelling first stops a previous request for this view from completing over the new
        // image, and the null bitmap hides the old image while loading.
        imageLoader.cancelDisplayTask(imageView);
        imageView.setImageBitmap(null);
        imageLoader.displayImage(info.getImageUrl(), imageView, displayOptions);
    }
}
