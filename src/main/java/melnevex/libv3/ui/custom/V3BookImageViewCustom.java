/*
 * Book cover view that can draw a ribbon bitmap with a white text label rotated 45 degrees over
 * the cover's top right corner. showLabel picks one of four shared ribbon bitmaps by type and
 * redraws. drawOverlay places the ribbon in a square whose left edge sits three fifths across the
 * cover and which reaches past the right and top edges.
 */
package melnevex.libv3.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import melnevex.libv3.R;
import melnevex.lib.ui.custom.ObBookImageView_V3;

/**
 * Book image view that can draw a rotated label ribbon
 * over the top right corner of the cover.
 */
public class V3BookImageViewCustom extends ObBookImageView_V3 {
    /**
     * Static, so each ribbon type is decoded at most once and shared by every instance.
     */
    private static  Bitmap typeOneBitmap;
    private static  Bitmap typeTwoBitmap;
    private static  Bitmap typeThreeBitmap;
    private static  Bitmap typeFourBitmap;

    private String labelText = "";
    private boolean labelVisible;
    private int labelType;
    private Bitmap labelBitmap;
    private Paint labelPaint = new Paint();
    private float density = 1.0f;

    public V3BookImageViewCustom(Context context) {
        super(context);
        layoutImage();
    }

    public V3BookImageViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutImage();
    }

    public V3BookImageViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutImage();
    }

    private void layoutImage() {
        density = getResources().getDisplayMetrics().density;
        // margin is the superclass's field, scaled here once per construction: 10 at density 2
        // becomes 20.
        margin = (int) (margin * density);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setStrokeWidth(8 * density);

        // The text size never drops below 16 px: at density 1.5 it is 8 * 2 = 16, at density 3 it
        // is 24.
        float mDensity = density < 2 ? 2 : density;
        labelPaint.setTextSize(8 * mDensity);
        labelPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void layoutOverlay() {
        super.layoutOverlay();
    }

    public void showLabel(String labelText, int labelType) {
        labelVisible = true;

        this.labelText = labelText;
        this.labelType = labelType;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Purgeable decoding lets the system reclaim the pixel memory of these shared bitmaps.
        options.inPurgeable = true;

        // Only types 1 to 4 have a ribbon; any other value clears labelBitmap, so nothing draws
        // even though labelVisible is true.
        if (this.labelType == 1) {
            if (typeOneBitmap == null) {
                typeOneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.type_one, options);
            }
            labelBitmap = typeOneBitmap;

        } else if (this.labelType == 2) {
            if (typeTwoBitmap == null) {
                typeTwoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.type_two, options);
            }
            labelBitmap = typeTwoBitmap;

        } else if (this.labelType == 4) {
            if (typeFourBitmap == null) {
                typeFourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.type_four, options);
            }
            labelBitmap = typeFourBitmap;

        } else if (this.labelType == 3) {
            if (typeThreeBitmap == null) {
                typeThreeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.type_three, options);
            }
            labelBitmap = typeThreeBitmap;
        } else {
            labelBitmap = null;
        }
        invalidate();
    }

    public void initPlaceholder() {
        // Hides the label but keeps its bitmap and text; showLabel must be called again to show
        // it.
        labelVisible = false;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap src) {
        super.setImageBitmap(src);
        invalidate();
    }

    @Override protected void drawOverlay(Canvas canvas, RectF rect) {
        super.drawOverlay(canvas, rect);

        //Show label
        if (labelVisible && labelBitmap != null) {
            canvas.save();

            Rect srcRect;
            srcRect = new Rect(0, 0, labelBitmap.getWidth(), labelBitmap.getHeight());
            float bottom = 3 * density;

            float horizontalTicket = 3 * density;

            // Cover left 0, right 100, top 0 at density 2: sLeft 60, mLeft 106, the value named
            // left is 106 - 60 + (0 - 6) = 40. That gives a 46x46 square from (60, -6) to (106,
            // 40) sticking out past the top and right edges.
            float sLeft = rect.left + rect.width() * 3 / 5;
            float mLeft = horizontalTicket + rect.right;
            float left = mLeft - sLeft + (rect.top - bottom);

            RectF tickRect = new RectF(sLeft, rect.top - bottom, mLeft, left);
            canvas.drawBitmap(labelBitmap, srcRect, tickRect, null);


            labelPaint.setTextAlign(Paint.Align.CENTER);
            // Moving the origin to the ribbon's centre and then rotating 45 degrees lays the
            // centred text along the diagonal ribbon.
            canvas.translate(tickRect.centerX(), tickRect.centerY());

            canvas.rotate(45.0f);

            float x = 0;
            float y = -bottom;
            // Below density 2 the text sits at a fixed (6, -6) from the centre instead of -3 *
            // density above it.
            if (density < 2) {
                x = 6f;
                y = -6f;
            }

            canvas.drawText(labelText.trim(), x, y, labelPaint);
            canvas.restore();
        }
    }
}
