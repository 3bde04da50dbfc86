package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed (pinch or double tap, 1x to MAX_ZOOM) and panned
 * while zoomed; the image never leaves the view's edges.
 */
public class TouchImageView extends ImageView {

	public static final float MAX_ZOOM = 3f;

	private final Matrix imageMatrix = new Matrix();
	private float zoom = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomBy(zoom > 1f ? 1f / zoom : MAX_ZOOM / zoom, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				imageMatrix.postTranslate(-distanceX, -distanceY);
				clampAndApply();
				return true;
			}
		});
	}

	public float getZoom() {
		return zoom;
	}

	/** Zooms by factor about (focusX, focusY), keeping the zoom within 1x and MAX_ZOOM. */
	public void zoomBy(float factor, float focusX, float focusY) {
		float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
		float applied = target / zoom;
		zoom = target;
		imageMatrix.postScale(applied, applied, focusX, focusY);
		clampAndApply();
	}

	/**
	 * Whether the zoomed image can still move in the direction of a horizontal drag: negative to
	 * show more of its left part, positive for its right part.
	 */
	public boolean canPanHorizontally(int direction) {
		RectF bounds = getImageBounds();
		if (bounds == null) {
			return false;
		}
		if (direction < 0) {
			return bounds.left < -0.5f;
		}
		return bounds.right > getWidth() + 0.5f;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/** Centres the image at 1x, fitted inside the view. */
	private void fitImage() {
		Drawable d = getDrawable();
		zoom = 1f;
		imageMatrix.reset();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			setImageMatrix(imageMatrix);
			return;
		}
		imageMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(imageMatrix);
	}

	private RectF getImageBounds() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		imageMatrix.mapRect(bounds);
		return bounds;
	}

	/** Keeps the image over the view: centred along an axis where it is smaller, else edge to edge. */
	private void clampAndApply() {
		RectF bounds = getImageBounds();
		if (bounds != null) {
			imageMatrix.postTranslate(offset(bounds.left, bounds.right, getWidth()), offset(bounds.top, bounds.bottom, getHeight()));
		}
		setImageMatrix(imageMatrix);
		invalidate();
	}

	private static float offset(float start, float end, float size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
