/*
 * A magazine page image view that extends ObBaseImageView_V3 and overlays a frame drawable.
 * layoutOverlay sizes overlayRect to contentRect and renders the frame into cornerBitmap, and
 * drawOverlay draws that cached bitmap. drawOverlay therefore needs layoutOverlay to have run
 * first.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import melnevex.lib.R;

public class ObMagazineImageView_V3 extends ObBaseImageView_V3 {

    /* Frame drawable */
    private static Drawable cornerDrawable2;

    private Bitmap cornerBitmap;

    /* Constructors */
    public ObMagazineImageView_V3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObMagazineImageView_V3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObMagazineImageView_V3(Context context) {
        super(context);
    }

    @Override
    protected void drawOverlay(Canvas canvas, RectF r2) {
        // The cached frame is drawn at overlayRect's top-left corner.
        canvas.drawBitmap(cornerBitmap, overlayRect.left, overlayRect.top, null);
    }


    @Override
    protected void layoutOverlay() {

        overlayRect = new RectF(contentRect);

        if (cornerDrawable2 == null)
            cornerDrawable2 = getResources().getDrawable(R.drawable.magazine_frame);

        cornerDrawable2.setBounds(0, 0,
                (int) overlayRect.width(),
                (int) overlayRect.height());

        // The previous frame bitmap is freed before a new one is built for the current content
        // size.
        if (cornerBitmap != null && !cornerBitmap.isRecycled())
            cornerBitmap.recycle();

        cornerBitmap = Bitmap.createBitmap((int) overlayRect.width(),
                (int) overlayRect.height(), Bitmap.Config.ARGB_8888);

        bufferCanvas = new Canvas(cornerBitmap);

        cornerDrawable2.draw(bufferCanvas);

    }
}
