/*
 * Turns the base image view into a book look: a shared shadow image drawn 8 px below the content
 * area behind the picture, plus a narrow spine strip at the left edge drawn in place of the arrow
 * overlay. layoutOverlay builds both bitmaps into static fields only on the first layout. The draw
 * overrides stretch them into the current rectangles, so views of other sizes reuse them.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import melnevex.lib.R;

public class ObBookImageView_V3 extends ObBaseImageView_V3 {


    protected RectF shadowRect;
    /**
     * Shared by every instance; created at the size of the first view laid out, and stretched to
     * the target rectangle when drawn.
     */
    private static Bitmap shadowBitmap;
    private static Drawable shadowDrawable;

    protected RectF spineRect;
    private static Bitmap spineBitmap;
    private static Drawable spineDrawable;


    public ObBookImageView_V3(Context context) {
        super(context);

    }

    public ObBookImageView_V3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObBookImageView_V3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onDraw(Canvas canvas) {


        super.onDraw(canvas);
    }


    /**
     * Stretches the shared spine into spineRect. The base overlay bitmap is never built for this
     * class, because layoutOverlay is replaced without calling super.
     */
    @Override
    protected void drawOverlay(Canvas canvas, RectF contentRect) {
        canvas.drawBitmap(spineBitmap, null, spineRect, null);
    }

    /**
     * The 8 px shift inside save and restore moves only the shadow, leaving its lower edge visible
     * below the image drawn next.
     */
    @Override
    protected void drawBackground(Canvas canvas, RectF contentRect) {
        super.drawBackground(canvas, contentRect);

        canvas.save();
        canvas.translate(0, 8);
        canvas.drawBitmap(shadowBitmap, null, contentRect, null);
        canvas.restore();
    }

    @Override
    protected void layoutOverlay() {

        shadowRect = new RectF(contentRect);
        if (shadowDrawable == null) {
            shadowDrawable = getResources().getDrawable(R.drawable.book_shadow);
        }
        shadowDrawable.setBounds(0, 0, (int) shadowRect.width(), (int) shadowRect.height());
        if(shadowBitmap==null) {
            shadowBitmap = Bitmap.createBitmap((int) shadowRect.width(), (int) shadowRect.height(), Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(shadowBitmap);
            shadowDrawable.draw(bufferCanvas);
        }

        spineRect = new RectF(contentRect);
        if (spineDrawable == null) {
            spineDrawable = getResources().getDrawable(R.drawable.book_spine);
        }
        // The spine is a quarter of the drawable's intrinsic width and spans the full content
        // height; a 40 px drawable gives a 10 px spine.
        spineRect.right = spineRect.left + spineDrawable.getIntrinsicWidth() / 4;


        spineDrawable.setBounds(0, 0, (int) spineRect.width(), (int) spineRect.height());
        if(spineBitmap==null) {
            spineBitmap = Bitmap.createBitmap((int) spineRect.width(), (int) spineRect.height(), Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(spineBitmap);
            spineDrawable.draw(bufferCanvas);
        }
    }
}
