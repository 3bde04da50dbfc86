package melnevex.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen, unit, date and file-name helpers shared by the readers and the shelf.
 */
public class MiscUtils {

	/** Format of the time stamps the shelf stores and sends ("TimeStamp"). */
	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** Distance in dp of the reader's share spinner from the screen edge. */
	private static final int SPINNER_OFFSET_DP = 20;

	public static int dpToPx(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int pxToDp(int px, Context context) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	public static int getScreenWidthDp(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.round(dm.widthPixels / dm.density);
	}

	public static int getScreenHeightDp(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.round(dm.heightPixels / dm.density);
	}

	public static int getSmallestScreenDp(Context context) {
		return Math.min(getScreenWidthDp(context), getScreenHeightDp(context));
	}

	public static int getSpinnerOffsetDp(Context context) {
		return SPINNER_OFFSET_DP;
	}

	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The ActivityInfo.SCREEN_ORIENTATION_ value that keeps the screen as it is now, reverse
	 * orientations included, for locking the orientation.
	 */
	public static int getScreenOrientation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && dm.heightPixels > dm.widthPixels)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && dm.widthPixels > dm.heightPixels);
		if (naturalPortrait) {
			switch (rotation) {
				case Surface.ROTATION_90:	return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				case Surface.ROTATION_180:	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				case Surface.ROTATION_270:	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				default:					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		switch (rotation) {
			case Surface.ROTATION_90:	return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case Surface.ROTATION_180:	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			case Surface.ROTATION_270:	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			default:					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}

	/**
	 * Point at angleDegrees (0 = right, counter-clockwise, y growing downwards) and radius from
	 * (centerX, centerY), as {x, y}.
	 */
	public static float[] polarToCartesian(int angleDegrees, float radius, float centerX, float centerY) {
		double a = Math.toRadians(angleDegrees);
		return new float[] { (float) (centerX + radius * Math.cos(a)), (float) (centerY - radius * Math.sin(a)) };
	}

	/** index / count, the position of a page within a book. */
	public static float ratio(int index, int count) {
		return count == 0 ? 0f : (float) index / count;
	}

	/** The page at that ratio of count pages. */
	public static int ratio(float ratio, int count) {
		return (int) (ratio * count);
	}

	/** The page at that proportion of count pages. */
	public static int scaleToPixels(float proportion, int count) {
		return ratio(proportion, count);
	}

	public static String getCurrentTimestamp() {
		return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(new Date());
	}

	public static long parseDateToMillis(String timestamp) throws ParseException {
		if (timestamp == null) {
			throw new ParseException("no date", 0);
		}
		return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).parse(timestamp).getTime();
	}

	public static String formatDate(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * Reads date with srcFormat and writes it as dd/MM/yyyy; text that does not parse is returned
	 * as it is.
	 */
	public static String reformatDate(String date, String srcFormat) {
		try {
			return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new SimpleDateFormat(srcFormat, Locale.US).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/** True when path ends with "." + extension, ignoring case. */
	public static boolean hasExtension(String path, String extension) {
		return path != null && path.toLowerCase(Locale.US).endsWith("." + extension.toLowerCase(Locale.US));
	}

	/** path with its last extension replaced by extension ("a/b.html", "ob" gives "a/b.ob"). */
	public static String replaceExtension(String path, String extension) {
		int dot = path.lastIndexOf('.');
		int slash = path.lastIndexOf('/');
		String base = dot > slash ? path.substring(0, dot) : path;
		return base + "." + extension;
	}

	/**
	 * A box blur of the bitmap over radius pixels, as a new bitmap.
	 */
	public static Bitmap blurBitmap(Context context, Bitmap source, int radius) {
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		blurPass(pixels, tmp, w, h, radius, 1, w);
		blurPass(tmp, pixels, h, w, radius, w, 1);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/** Averages each line of len pixels (step apart) over [i-radius, i+radius]; lines are lineStep apart. */
	private static void blurPass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
					int c = in[base + k * step];
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}

	/**
	 * Opens links that belong outside the reader in the app that handles them.
	 */
	public static class IntentLauncher {

		/**
		 * Web, mail and phone links are handed to the system and true is returned; any other link
		 * (a page of the book itself) gives false.
		 */
		public static boolean openLink(Context context, String url) {
			if (url == null) {
				return false;
			}
			String lower = url.toLowerCase(Locale.US);
			if (!(lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("mailto:") || lower.startsWith("tel:"))) {
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		}
	}
}
