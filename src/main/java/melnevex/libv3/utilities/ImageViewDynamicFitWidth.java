/*
 * Sizes the image to keep its drawable's aspect ratio, filling the available width or the
 * available height, whichever the image's shape allows. Without a drawable the view measures zero
 * by zero.
 */
package melnevex.libv3.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ImageViewDynamicFitWidth extends ImageView {

    public ImageViewDynamicFitWidth(Context context) {
        this(context, null);
    }

    public ImageViewDynamicFitWidth(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewDynamicFitWidth(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            final Drawable d = this.getDrawable();

            if (d == null) {
                this.setMeasuredDimension(0, 0);
            }
            else {
                // Example: a 200 by 100 drawable (ratio 2) in a 300 by 300 box (ratio 1) fills the
                // width, giving 300 by 150; a 100 by 200 drawable fills the height, giving 150 by
                // 300.
                final float ratio = ((float) d.getIntrinsicWidth()) / d.getIntrinsicHeight();
                final float trueRatio = ((float) View.MeasureSpec.getSize(widthMeasureSpec)) / View.MeasureSpec.getSize(heightMeasureSpec);
                // An unspecified height may carry size 0, so that mode always takes the
                // width-fitting branch.
                if (ratio >= trueRatio || View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                    final int width = View.MeasureSpec.getSize(widthMeasureSpec);
                    this.setMeasuredDimension(width, (int) (width / ratio));
                }
                else {
                    final int height = View.MeasureSpec.getSize(heightMeasureSpec);
                    this.setMeasuredDimension((int) (ratio * height), height);
                }
            }
        }
        catch (final Exception ex) {
            // Any exception falls back to the ImageView default measurement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
