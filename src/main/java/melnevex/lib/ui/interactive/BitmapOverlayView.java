package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View drawing a bitmap over given regions and centered on given points.
 */

public class BitmapOverlayView extends View {
	private List<RectF> regions;
	private List<RectF> centers;

	/**
	 * Overlay's transparency.
	 */
	private int alpha;
	/**
	 * Paint brush used for drawing the overlay bitmap.
	 */
	private Paint paint;
	/**
	 * Overlay image instance.
	 */
	private Bitmap bitmap;
	/**
	 * Canvas matrix captured after scaling during the last draw.
	 */
	private Matrix matrix;
	/**
	 * Horizontal scale applied before drawing the centered bitmaps.
	 */
	private float scaleX;
	/**
	 * Vertical scale applied before drawing the centered bitmaps.
	 */
	private float scaleY;

	public BitmapOverlayView(Context context) {
		super(context);
		paint = new Paint();
		regions = new ArrayList<RectF>();
		centers = new ArrayList<RectF>();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setAlpha(alpha);
		Rect rect = new Rect();

		// Regions are drawn in unscaled canvas coordinates, stretching the bitmap to fill each
		// rectangle.
		for (RectF regionArea : regions) {
			canvas.drawBitmap(bitmap, null, regionArea, paint);
		}

		// save/restore keeps this scale from leaking into later drawing. The matrix is captured
		// after scaling.
		canvas.save();
		canvas.scale(scaleX, scaleY);
		matrix = canvas.getMatrix();

		for (RectF center : centers) {
			// center the bitmap on the region's center
			float buttonOriginX = center.centerX();
			float buttonOriginY = center.centerY();
			int bitmapWitdh = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// Centered bitmaps keep their pixel size before scaling. Example: a 40x40 bitmap
			// centered on (100, 50) gives rect (80, 30)-(120, 70), and scale 2 places it at (160,
			// 60)-(240, 140).
			int bitmapOriginX = (int) buttonOriginX - (bitmapWitdh / 2);
			int bitmapOriginY = (int) buttonOriginY - (bitmapHeight / 2);
			rect.set(bitmapOriginX, bitmapOriginY, bitmapOriginX + bitmapWitdh, bitmapOriginY + bitmapHeight);
			canvas.drawBitmap(bitmap, null, rect, paint);
		}
		canvas.restore();
	};

	/**
	 * @return canvas matrix captured during the last draw.
	 */
	@Override
	public Matrix getMatrix() {
		// Replaces View.getMatrix(); null until onDraw has run once.
		return matrix;
	}
}
