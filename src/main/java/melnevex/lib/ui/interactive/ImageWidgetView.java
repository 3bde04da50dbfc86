/*
 * Displays one image widget as an ImageView inside this InteractiveWidget. The view is sized to
 * the widget frame times the scale and offset by the given margins, and the image file is loaded
 * asynchronously through ImageLoader. The constructor stores its inputs and only then calls
 * setupContent, which reads them. The caller's loading listener receives the load callbacks;
 * InteractivePageView uses the completion callback to enable touch.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

import melnevex.lib.FileUtils;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ImageWidget;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.ui.interactive.callback.Dismissable;

public class ImageWidgetView extends InteractiveWidget implements Dismissable {

	private PageInfo pageInfo;
	private ImageWidget imageWidget;
	private DisplayImageOptions imageOptions;
	private float marginLeft;
	private float marginTop;
	private ImageLoadingListener loadingListener;

	public ImageWidgetView(Context context, PageInfo pageInfo2, WidgetInfo widgetInfo, float scale, float marginLeft, float marginTop, int patchDrawableId, ImageLoadingListener loadingListener) {
		super(context, widgetInfo, scale, patchDrawableId);
		
		this.loadingListener = loadingListener;
		
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		this.pageInfo = pageInfo2;
		// Throws ClassCastException unless widgetInfo is an ImageWidget.
		this.imageWidget = (ImageWidget) widgetInfo;

		// Images are cached in memory but not on disk, decoded as RGB_565 without scaling; the
		// Handler binds the load callbacks to the constructing thread's looper.
		imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.NONE).cacheOnDisc(false)
				.handler(new Handler()).build();

		setupContent();

	}

	@Override
	public void dismiss() {
	}

	@Override
	protected void setupContent() {
		File sourceFolder = new File(pageInfo.getFilePath()).getParentFile();

		float scale = getScale();
		ImageView layout = new ImageView(getContext());

		int height = (int) imageWidget.getFrame().height();

		// For a 200 by 150 frame at scale 1.5 the view is 300 by 225 pixels; the margins are
		// truncated to int and are not scaled.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (imageWidget.getFrame().width() * scale), (int) (height * scale));
		params.topMargin = (int) marginTop;
		params.leftMargin = (int) marginLeft;

		layout.setLayoutParams(params);

		addView(layout);

		// load image to view
		File imageFile = FileUtils.getInteractiveAssetAt(sourceFolder, imageWidget.getImageFileName(), pageInfo.getSourcePageIndex());

		ImageLoader.getInstance().displayImage("enfile://" + imageFile.getPath(), layout, imageOptions, loadingListener);


	}

}
