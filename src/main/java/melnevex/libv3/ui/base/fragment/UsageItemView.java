/*
 * Row view for a usage list item. It inflates item_usage into itself, looks up its child views
 * once and builds one set of image display options per view. bindItem fills the texts and starts
 * an asynchronous cover load with the ImageLoader passed in, and onSizeChanged starts the same
 * load again once the view has a width. setTouchListener connects a SwipeDetector to the inner
 * touch area and makes the whole row clickable.
 */
package melnevex.libv3.ui.base.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import melnevex.lib.v3.download.adapter.usage.UsageItem;
import melnevex.libv3.R;
import melnevex.libv3.SwipeDetector;

public class UsageItemView extends LinearLayout
{

    private UsageItem item;

    private ImageView iconView;
    private TextView nameView;
    private TextView descriptionView;
    private TextView priceView;
    
    private LinearLayout touchView;
    private SwipeDetector touchListener;

    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    private ImageView badgeView;
    private RelativeLayout container;

    public UsageItemView(Context context, ImageLoader imageLoader)
    {
        super(context);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_usage, this, true);

        this.imageLoader = imageLoader;

        nameView = (TextView) findViewById(R.id.txt_name);
        descriptionView = (TextView) findViewById(R.id.txt_description);
        priceView = (TextView) findViewById(R.id.txt_price);
        iconView = (ImageView) findViewById(R.id.img_icon);
        touchView = (LinearLayout) findViewById(R.id.layout_touch);
        iconView.setImageResource(R.drawable.ic_usage_default);


        // Loads show the stub image, clear the old bitmap, cache in memory and on disk, decode as
        // RGB_565 (2 bytes per pixel rather than 4), downsample by powers of two and fade in over
        // 250 ms.
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_usage_stub)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new FadeInBitmapDisplayer(250))
                .cacheOnDisc(true)
                .handler(new Handler())
                .build();

        badgeView = (ImageView) findViewById(R.id.img_badge);
        container = (RelativeLayout) findViewById(R.id.layout_container);
    }

    public LinearLayout getTouchView()
    {
        return touchView;
    }

    public void setTouchListener(SwipeDetector touchListener)
    {
        this.touchListener = touchListener;

        this.touchListener.isSwiped(this);
        this.touchView.setOnTouchListener(this.touchListener);
        // Even an empty click listener makes the row clickable, so the row receives click events.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public ImageView getBadgeView()
    {
        return badgeView;
    }

    private String tag = " UsageItemView ";

    public void bindItem(UsageItem item)
    {
        this.item = item;

        // Clearing the bitmap first stops a recycled row from showing the previous item's cover
        // while the new one loads.
        iconView.setImageBitmap(null);
        if (this.item.hasLibraryItem())
            imageLoader.displayImage(this.item.getLibraryItem().getCoverImageUrl(), iconView, displayOptions);
        else
            imageLoader.displayImage(this.item.getCoverUrl(), iconView, displayOptions);
        priceView.setText(item.getTextSize());

        nameView.setText(item.getTitle());
        descriptionView.setText(item.getDownload());
        // getDownload must not be null here; an empty string hides the description with GONE so it
        // takes no space, and a non-empty one restores it on recycled rows.
        if (item.getDownload().isEmpty())
        {
            descriptionView.setVisibility(View.GONE);
        }
        else
        {
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Requires a positive width and a bound item; before bindItem runs, item is null and
        // nothing is loaded.
        if (w > 0 && item != null)
        {
            if (item.hasLibraryItem())
                imageLoader.displayImage(item.getLibraryItem().getCoverImageUrl(), iconView, displayOptions);
            else
                imageLoader.displayImage(item.getCoverUrl(), iconView, displayOptions);
        }
    }
}
