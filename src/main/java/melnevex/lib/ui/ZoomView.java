/*
 * Draws one page drawable fitted inside the whole view and centred, through the zoom matrix from
 * BaseZoomView.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ZoomView extends BaseZoomView {
	private Drawable drawable;

	public ZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int [] computeFitSize(int width, int height, int constrainWidth, int constrainHeight) {
		int []result = new int[2];
		// Same fit rule as in Zoom2View: an item wider than the box fits the width, otherwise it
		// fits the height.
		if (width * constrainHeight > height * constrainWidth) {
			result[0] = constrainWidth;
			result[1] = (result[0] * height / width);
		}
		else {
			result[1] = constrainHeight;
			result[0] = result[1] * width / height;
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth(), height = getHeight();
		int[] drawableSize = null;
		if (drawable != null) {
			drawableSize = computeFitSize(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(), width, height);
		}
		// Without a drawable, the size falls back to the whole view.
		if(drawableSize == null)
			drawableSize = new int [] {width,height};
		canvas.concat(matrix);
		
		// Drawing errors are dropped silently here, whereas Zoom2View logs them.
		try{
			if (drawable != null) {
				// For a 1000 by 800 view and a 600 by 800 drawable, the fit is 600 by 800, so the
				// bounds run from 200,0 to 800,800.
				drawable.setBounds((width - drawableSize[0]) / 2, (height 
						- drawableSize[1]) / 2, (width - drawableSize[0]) / 2 + drawableSize[0], (height - drawableSize[1]) / 2 + drawableSize[1]);
				drawable.draw(canvas);
			}
		}
		catch (Exception ex) {}
	}
}
