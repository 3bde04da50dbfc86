/*
 * Builds three Universal Image Loader option sets once, when the class loads, each starting from a
 * shared memory-and-disk-cached builder, and hands the same instances to every caller.
 */
package melnevex.lib;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Universal Image Loader display options of the readers and the shelf: exact-size page images,
 * fading covers and stub-backed thumbnails. All are cached in memory and on disk.
 */
public class ImageOptions {

	private static final ImageOptions INSTANCE = new ImageOptions();

	private final DisplayImageOptions exactOptions;
	private final DisplayImageOptions fadeOptions;
	private final DisplayImageOptions stubOptions;

	private ImageOptions() {
		// EXACTLY scales the decoded image to the target view size, and RGB_565 uses two bytes per
		// pixel instead of four, with no alpha.
		exactOptions = base().imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
		// Loaded covers fade in over 300 ms.
		fadeOptions = base().displayer(new FadeInBitmapDisplayer(300)).build();
		// The same grey colour fills the slot while loading, for an empty URI and on failure.
		stubOptions = base().showImageOnLoading(android.R.color.darker_gray)
				.showImageForEmptyUri(android.R.color.darker_gray)
				.showImageOnFail(android.R.color.darker_gray).build();
	}

	private static DisplayImageOptions.Builder base() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
	}

	public static ImageOptions getInstance() {
		return INSTANCE;
	}

	public DisplayImageOptions getExactOptions() {
		return exactOptions;
	}

	public DisplayImageOptions getFadeOptions() {
		return fadeOptions;
	}

	public DisplayImageOptions getStubOptions() {
		return stubOptions;
	}
}
