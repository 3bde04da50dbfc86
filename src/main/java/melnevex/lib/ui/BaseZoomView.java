package melnevex.lib.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * A view whose subclass draws page images through {@link #matrix}; a pinch zooms the matrix
 * between 1x and MAX_ZOOM about the pinch centre.
 */
public abstract class BaseZoomView extends View {

	public static final float MAX_ZOOM = 3f;

	protected Matrix matrix = new Matrix();
	private float zoom = 1f;
	private ScaleGestureDetector scaleDetector;

	public BaseZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				matrix.postScale(target / zoom, target / zoom, detector.getFocusX(), detector.getFocusY());
				zoom = target;
				if (zoom == 1f) {
					matrix.reset();
				}
				invalidate();
				return true;
			}
		});
	}

	/** Size of a width x height image fitted inside constrainWidth x constrainHeight. */
	public abstract int[] computeFitSize(int width, int height, int constrainWidth, int constrainHeight);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		return true;
	}
}
