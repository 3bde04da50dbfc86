/*
 * Full-screen, title-less dialog that pages through a slideshow button's images. The constructor
 * resolves each image name to a file path beside the page file. buildLayout then nests a
 * ZoomViewPager inside a centred content box inside a transparent root and sets that as the
 * content. The static adapter creates one TouchImageView per page and loads it through ImageLoader
 * with the shared static options. The optional close button and taps that reach the root both
 * dismiss the dialog.
 */
package melnevex.lib.ui.interactive;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.R;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.ui.custom.TouchImageView;
import melnevex.lib.ui.custom.ZoomViewPager;
import melnevex.lib.ui.interactive.callback.PopupDismissable;

public class SlideshowDialog extends Dialog implements PopupDismissable {

	private SlideshowButton slideshowButton;
	private RelativeLayout container;
	private LinearLayout root;
	
	private ImageView closeButton;
	private PageInfo pageInfo;
	private List<String> imagePaths = new ArrayList<String>();
	private ImagePagerAdapter pagerAdapter;
	private ZoomViewPager viewPager;
	private int imageCount;

	/**
	 * Static because the static nested adapter reads it; each new dialog replaces it, so all open
	 * dialogs use the latest options.
	 */
	private static DisplayImageOptions imageOptions;

	public SlideshowDialog(Context context, SlideshowButton button, PageInfo pageInfo2) {
		super(context, R.style.dialogStyle);
		// Window features must be requested before setContentView, which buildLayout calls last.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.stub_image)
				.resetViewBeforeLoading(true).cacheInMemory(false).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.NONE).cacheOnDisc(false)
				.handler(new Handler()).build();
		this.slideshowButton = button;
		imageCount = slideshowButton.getImageFileNames().size();
		this.pageInfo = pageInfo2;
		File sourceFolderFile = new File(pageInfo2.getFilePath()).getParentFile();

		// Paths keep the order of getImageFileNames, which becomes the page order in the pager.
		for (String imageFile : button.getImageFileNames()) {
			File imageFileAt = FileUtils.getInteractiveAssetAt(sourceFolderFile, imageFile, pageInfo2.getSourcePageIndex());
			imagePaths.add(imageFileAt.getPath());
		}

		buildLayout();

	}

	/**
	 * Sets up the dialog layout:
	 *  
	 * - LinearLayout root (center gravity) background transparent + click to dismiss
	 *  - RelativeLayout container
	 *  	- ZoomViewPager + pager adapter
	 *  	- ImageView close button (optional) + click to dismiss
	 */
	private void buildLayout() {

		root = new LinearLayout(getContext());
		
		

		container = new RelativeLayout(getContext());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		root.setLayoutParams(params);
		root.setBackgroundColor(Color.TRANSPARENT);

		// Style 1 fills the screen; any other style uses a square box.
		if(slideshowButton.getPopupStyle() == 1) {
			
			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			container.setLayoutParams(contentParams);
			
		} else {
			
			// The box side is the smaller of three quarters of AppConfig.bookListMode and three
			// quarters of AppConfig.bookListSort, in integer steps; for 800 and 1200 that is 800 -
			// 200 = 600 and 1200 - 300 = 900, so the box is 600 by 600.
			int sideMargin = AppConfig.bookListMode/4;
			int topMargin = AppConfig.bookListSort/4;
			int dialogWidth = AppConfig.bookListMode - sideMargin;
			int dialogHeight = AppConfig.bookListSort - topMargin;
			int windowSize;
			if(dialogWidth > dialogHeight) {
				windowSize = dialogHeight;
			} else {
				windowSize = dialogWidth;
			}
			LinearLayout.LayoutParams contentMargin = new LinearLayout.LayoutParams(windowSize, windowSize);
			container.setLayoutParams(contentMargin);
			
		}

		 container.setBackgroundResource(R.drawable.dialog_background);
		 root.setGravity(Gravity.CENTER);

		viewPager = new ZoomViewPager(getContext());
		pagerAdapter = new ImagePagerAdapter(imagePaths);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		container.addView(viewPager);

		// The close button is pinned to the container's top right, above the pager.
		if (slideshowButton.isCloseButtonVisible()) {
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeButton = new ImageView(getContext());

			closeButton.setLayoutParams(closeParams);
			closeButton.setImageResource(R.drawable.close_icon);
			closeButton.setOnClickListener(closeClickListener);
			container.addView(closeButton);
		}

		root.addView(container);

		// Taps that no child handles fall through to the root and dismiss, so tapping around the
		// box closes the dialog.
		root.setOnClickListener(closeClickListener);

		setContentView(root);

	}
	
	/**
	 * Java runs field initializers before the constructor body, so this listener already exists
	 * when buildLayout uses it.
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	@Override
	public void dismissPopup() {
	}

	static class ImagePagerAdapter extends PagerAdapter {

		private List<String> imagePaths = new ArrayList<String>();

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// The created view doubles as the page key, which matches the identity check in
			// isViewFromObject.
			return createImageView(container, position);

		}

		public ImagePagerAdapter(List<String> imagePaths) {
			// Keeps the caller's list itself, so getCount follows that same list.
			this.imagePaths = imagePaths;
		}

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		public View createImageView(ViewGroup parent, int index) {
			TouchImageView photoView = new TouchImageView(parent.getContext());
			// Loading is asynchronous; the stub image from the shared options shows until the
			// image is ready.
			ImageLoader.getInstance().displayImage(imagePaths.get(index), photoView, imageOptions);
			parent.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the view that instantiateItem added, so removing it undoes that page.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

}
