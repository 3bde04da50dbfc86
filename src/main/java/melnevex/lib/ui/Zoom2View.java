/*
 * Draws two page drawables side by side through the zoom matrix from BaseZoomView. Each page is
 * fitted into half the width and the full height. The left page ends at the centre line and the
 * right page starts there, both aligned to the top.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

/**
 * 
 * @description - zoom view for 2 page mode
 */
public class Zoom2View extends BaseZoomView {
	private Drawable leftDrawable,rightDrawable;
	private float offsetX = 0, offsetY = 0;
	private int leftPosition = -1, rightPosition = -1;
	private int gap = 0;

	public Zoom2View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int halfWidth = getWidth() / 2;
		int fullHeight = getHeight();
		int[] leftSize = leftDrawable != null ? computeFitSize(leftDrawable.getIntrinsicWidth(),
				leftDrawable.getIntrinsicHeight(), halfWidth, fullHeight) : null;
		int[] rightSize = rightDrawable != null ? computeFitSize(rightDrawable.getIntrinsicWidth(),
				rightDrawable.getIntrinsicHeight(), halfWidth, fullHeight) : null;
		// A missing side borrows the other side's size, so both arrays are set whenever at least
		// one page exists.
		if (leftSize == null) {
			leftSize = rightSize;
		}
		if (rightSize == null) {
			rightSize = leftSize;
		}
		// Applying the matrix before drawing makes zoom and pan affect both pages.
		canvas.concat(matrix);
		
		try{
			if (leftDrawable != null) {
				// For a 1000 by 800 view and a 600 by 800 page, the fit is 500 by 666, so the left
				// bounds run from 0,0 to 500,666.
				leftDrawable.setBounds(halfWidth - leftSize[0], 0, halfWidth, leftSize[1]);
				leftDrawable.draw(canvas);
			}
			if (rightDrawable != null) {
				rightDrawable.setBounds(halfWidth, 0, halfWidth + rightSize[0], rightSize[1]);
				rightDrawable.draw(canvas);
			}
		}catch(Exception ex){
			Log.w("Zoom2View", "Failed to draw page", ex);
		}
	
		
	}

	@Override
	public int [] computeFitSize(int width, int height, int constrainWidth, int constrainHeight) {
		int []result = new int[2];
		// Cross-multiplying compares aspect ratios without floating point: an item wider than the
		// box is fitted to the width, otherwise to the height, and integer division truncates. If
		// width and height are both 0, the else branch divides by zero.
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

}
