/*
 * ImageView that measures itself to its drawable's aspect ratio, filling the spec's width or
 * height, whichever the image's shape makes the tighter fit.
 */
package melnevex.libv3.ui.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ImageViewDynamicFitWidth extends ImageView {
	
    public ImageViewDynamicFitWidth(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {	
        	Drawable d = getDrawable();
        	
			// Without a drawable the view takes no space.
			if(d == null){
                setMeasuredDimension(0, 0);
            }else{
	            final float imageSideRatio = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
	            final float viewSideRatio = (float) MeasureSpec.getSize(widthMeasureSpec) / (float) MeasureSpec.getSize(heightMeasureSpec);
	            // A 400x200 drawable (ratio 2) in a 300x600 spec (ratio 0.5) fills the width: 300
	            // wide, 300 / 2 = 150 high. An UNSPECIFIED height mode always fills the width.
	            if(imageSideRatio >= viewSideRatio || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED){
	                // Width weight is bigger, so fill the width
	                final int width = MeasureSpec.getSize(widthMeasureSpec);
	                final int height = (int) (width / imageSideRatio);
	                setMeasuredDimension(width, height);
	            }else{
	                // Height weight is bigger, so fill the height
	                final int height = MeasureSpec.getSize(heightMeasureSpec);
	                final int width = (int) (height * imageSideRatio);
	                setMeasuredDimension(width, height);
	            }
	        }
        }catch(Exception e){
			// Any exception during the ratio maths falls back to the plain ImageView measurement.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
