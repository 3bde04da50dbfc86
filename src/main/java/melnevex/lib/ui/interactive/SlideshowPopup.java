/*
 * A slideshow widget that builds, once at construction, a hidden RelativeLayout over the button's
 * popup frame. The layout holds a ZoomViewPager of the slideshow's images and, if the button asks
 * for it, a close icon. The frame is in page units, scaled by the widget's scale and shifted by
 * offsetX and offsetY. setActive shows or hides the layout. A change from active to inactive is
 * reported to the PopupLifecycleListener, and both the close icon and dismiss go through
 * setActive(false).
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.R;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.ui.custom.TouchImageView;
import melnevex.lib.ui.custom.ZoomViewPager;
import melnevex.lib.ui.interactive.callback.Dismissable;

/**
 * A slideshow shown inline on the page (popup style 2): the button opens a pager of the slideshow
 * images over the popup frame; deactivating the widget closes it again.
 */
public class SlideshowPopup extends InteractiveWidget implements Dismissable {

	private SlideshowButton button;
	private PageInfo pageInfo;
	private Handler handler;
	private Matrix matrix;
	private float offsetX;
	private float offsetY;
	private RelativeLayout popup;

	public SlideshowPopup(Context context, SlideshowButton button, PageInfo pageInfo, Handler handler, Matrix matrix,
			float scale, float offsetX, float offsetY) {
		super(context, button, scale, R.drawable.slideshow_icon);
		this.button = button;
		this.pageInfo = pageInfo;
		this.handler = handler;
		this.matrix = matrix;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		// The fields are assigned before buildView and setupContent run, because setupContent
		// reads button, pageInfo and the offsets.
		buildView();
		setupContent();
	}

	@Override
	protected void setupContent() {
		float scale = getScale();
		RectF frame = button.getPopupFrame();
		popup = new RelativeLayout(getContext());
		// Example: with frame left 100 and width 200, scale 1.5 and offsetX 20, the popup is 300
		// wide at x 170. The casts truncate fractions.
		popup.setLayoutParams(createLayoutParams((int) (frame.width() * scale), (int) (frame.height() * scale),
				(int) (frame.left * scale + offsetX), (int) (frame.top * scale + offsetY)));
		popup.setBackgroundColor(button.getContentBackgroundColor());
		// The popup stays gone until the widget is made active.
		popup.setVisibility(View.GONE);

		final List<String> imagePaths = new ArrayList<String>();
		// Each image is looked up by name beside the page's own file, together with the page's
		// source page index.
		File sourceFolder = new File(pageInfo.getFilePath()).getParentFile();
		for (String name : button.getImageFileNames()) {
			imagePaths.add("enfile://" + FileUtils.getInteractiveAssetAt(sourceFolder, name, pageInfo.getSourcePageIndex()).getPath());
		}
		ZoomViewPager pager = new ZoomViewPager(getContext());
		// Each pager item is its own zoomable TouchImageView, filled asynchronously by ImageLoader
		// and removed from the container when the pager destroys it.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imagePaths.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TouchImageView image = new TouchImageView(container.getContext());
				ImageLoader.getInstance().displayImage(imagePaths.get(position), image);
				container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself, so identity is the match.
				return view == object;
			}
		});
		// The pager is added before the close icon, so the icon, aligned to the top right, draws
		// above the images.
		popup.addView(pager, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		if (button.isCloseButtonVisible()) {
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			ImageView close = new ImageView(getContext());
			close.setImageResource(R.drawable.close_icon);
			close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Going through setActive hides the popup and reports onHidden, exactly as
					// dismiss does.
					setActive(false);
				}
			});
			popup.addView(close, closeParams);
		}
		addView(popup);
	}

	/** Opens the popup when the widget becomes active and closes it when it stops being active. */
	@Override
	public void setActive(boolean value) {
		// The previous state is read before super.setActive so that a change from active to
		// inactive can be detected.
		boolean wasActive = isActive();
		super.setActive(value);
		// popup is null until setupContent has run.
		if (popup != null) {
			popup.setVisibility(value ? View.VISIBLE : View.GONE);
		}
		// Only closing is reported here, and only when the widget was active before.
		if (wasActive && !value && listener != null) {
			listener.onHidden(this);
		}
	}

	public boolean isExpanded() {
		return isActive();
	}

	@Override
	public void dismiss() {
		setActive(false);
	}
}
