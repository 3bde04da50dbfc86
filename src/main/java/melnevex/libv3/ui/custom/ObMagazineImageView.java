package melnevex.libv3.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import melnevex.libv3.R;
import melnevex.lib.tracking.Analytics;

/**
 * Custom ImageView that shows a high-res image inside a RectF with padding
 * <p>
 * Features:
 * <ul>
 * <li>Show a badge on top of the rectangle at top right corner.</li>
 * </ul>
 * <p>
 */
public class ObMagazineImageView extends ImageView {
    /**
     * Shared by all instances and loaded on first use.
     */
    private static Drawable badgeDrawable;
    private static Drawable altBadgeDrawable;
    private static Drawable cornerDrawable;

    protected RectF bounds; // bounding of offset
    protected Bitmap scaledBitmap; // bitmap after scaling by ratio
    protected int padding; // padding in pixel that offset image

    private Bitmap sourceBitmap; // original Bitmap that be to set

    private boolean unused = false;
    private boolean centered = false; // flag to indicate centered of offset
    private boolean showBadgeA = false; // flag to indicate that draw badge
    private boolean showBadgeB = false; // flag to indicate that draw the second badge
    private boolean showCornerIcon = false; // flag to indicate corner drawable item
    private boolean unusedFlag = false;

    private Canvas overlayCanvas;
    private Bitmap overlayBitmap;
    private RectF overlayRect;
    private TextView overlayView; // TextView drawn at the top right of the bounds
    private boolean sized;
    private boolean smallLayout;

    private int extraOffset;

    private float top;
    private float left;
    private float right;
    private float bottom;


    public ObMagazineImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        bounds = new RectF(); // initial rectangle bound
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Without a source bitmap the view draws like a plain ImageView.
            if (sourceBitmap == null) {
                super.onDraw(canvas);
                return;
            } else {
                // A recycled source draws nothing at all, not even the default image.
                if (sourceBitmap.isRecycled()) {
                    return;
                }
                // The offsets come from recomputeLayout. scaledBitmap is only current after that
                // has run for the present source.
                canvas.drawBitmap(scaledBitmap, bitmapLeft, bitmapTop, null);
                canvas.save();

                if (overlayView != null) {
                    // Rendered into a new bitmap on every draw, with its right edge at the bounds'
                    // right and its top at the bounds' top.
                    Bitmap canvasBitmap = Bitmap.createBitmap(overlayView.getWidth(), overlayView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas bitmapCanvas = new Canvas(canvasBitmap);
                    overlayView.draw(bitmapCanvas);
                    canvas.drawBitmap(canvasBitmap, right - overlayView.getWidth(), top, null);
                }
                canvas.restore();

                if (showCornerIcon) {
                    drawCornerIcon(canvas, bounds);
                }

                drawBadge(canvas, bounds);
            }
        } catch (OutOfMemoryError e) {
            Analytics.log(String.valueOf(e));
        } catch (Exception e) {
            Analytics.log(String.valueOf(e));
        }
    }

    /*
     * draw corner bitmap
     */
    private void drawCornerIcon(Canvas canvas, RectF rectF) {
        Drawable corner = getResources().getDrawable(R.drawable.corner_icon);
        corner.setBounds(0, 0, corner.getIntrinsicWidth(), corner.getIntrinsicHeight());

        Bitmap canvasBitmap = Bitmap.createBitmap(corner.getIntrinsicWidth(), corner.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(canvasBitmap);
        corner.draw(bitmapCanvas);
        // Placed 2 px right of and 2 px above the bounds' top right corner, so the icon overhangs
        // it.
        canvas.drawBitmap(canvasBitmap, rectF.right - corner.getIntrinsicWidth() + 2, rectF.top - 2, null);
    }

    /*
    * draw badge bitmap
    */
    private void drawBadge(Canvas canvas, RectF rectF) {
        if (showBadgeA) {
            if (altBadgeDrawable == null) {
                badgeDrawable = getResources().getDrawable(R.drawable.badge_a);
                badgeDrawable.setBounds(0, 0, badgeDrawable.getIntrinsicWidth(), badgeDrawable.getIntrinsicHeight());
            }
            Bitmap canvasBitmap = Bitmap.createBitmap(badgeDrawable.getIntrinsicWidth(), badgeDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(canvasBitmap);
            badgeDrawable.draw(bitmapCanvas);
            // The badge sits inside the bounds, flush with the top right corner. Only one badge is
            // drawn, and showBadgeA takes precedence over showBadgeB.
            canvas.drawBitmap(canvasBitmap, rectF.right - badgeDrawable.getIntrinsicWidth(), rectF.top, null);
        } else if (showBadgeB) {
            if (altBadgeDrawable == null) {
                altBadgeDrawable = getResources().getDrawable(R.drawable.badge_b);
                altBadgeDrawable.setBounds(0, 0, altBadgeDrawable.getIntrinsicWidth(), altBadgeDrawable.getIntrinsicHeight());
            }
            Bitmap canvasBitmap = Bitmap.createBitmap(altBadgeDrawable.getIntrinsicWidth(), altBadgeDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(canvasBitmap);
            altBadgeDrawable.draw(bitmapCanvas);
            canvas.drawBitmap(canvasBitmap, rectF.right - altBadgeDrawable.getIntrinsicWidth(), rectF.top, null);
        }
    }

    @Override
    public void setImageBitmap(Bitmap src) {
        // Stored even when null, so onDraw falls back to default drawing. The layout is rebuilt
        // only for a bitmap that is not recycled.
        sourceBitmap = src;

        if (src != null) {
            try {
                if (!src.isRecycled()) {
                    recomputeLayout();
                }
            } catch (Exception e) {
                scaledBitmap = null;
                Analytics.log(String.valueOf(e));
            }
        }

        // postInvalidate, so this may be called off the main thread.
        postInvalidate();
    }

    private float bitmapLeft;
    private float bitmapTop;

    /*
    * scaling image by ratio
    */
    private void recomputeLayout() {
        // The previous scaled copy belongs to this view and is recycled before a new one replaces
        // it.
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }

        // Views narrower than 200 px use the small layout. It has a 5 px base padding instead of
        // 10 and a half-width corner overlay.
        if (getWidth() < 200) {
            smallLayout = true;
        } else {
            smallLayout = false;
        }

        int imgWidth = sourceBitmap.getWidth();
        int imgHeight = sourceBitmap.getHeight();

        if (smallLayout) {
            // The same padding applies to all four sides. E.g. side paddings of 4 and 4 in the
            // small layout give 13, and extraOffset is added to that.
            padding = getPaddingLeft() + 5 + getPaddingRight();
        } else {
            padding = getPaddingRight() + 10 + getPaddingLeft();
        }

        // Add padding by extra-offset from left and top screen
        padding += extraOffset;

        // E.g. a 300x400 view with padding 20 leaves a 260x360 area for the image.
        Rect padded = new Rect(padding, padding, getWidth() - padding, getHeight() - padding);
        int[] scaledDimensions = computeScaledSize(imgWidth, imgHeight, padded.width(), padded.height());

        // Both factors come from computeScaledSize, so the aspect ratio is kept up to integer
        // rounding.
        float widthScale = (float) scaledDimensions[0] / imgWidth;
        float heightScale = (float) scaledDimensions[1] / imgHeight;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(widthScale, heightScale);
        scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, imgWidth, imgHeight, scaleMatrix, true);

        // Calculate [left] Center
        bitmapLeft = (padded.width() - scaledBitmap.getWidth()) / 2f + padding;

        // Calculate [top] offset by parent
        if (centered) {
            // Centered mode splits the spare height evenly. Otherwise the image rests on the
            // bottom of the padded area.
            bitmapTop = (padded.height() - scaledBitmap.getHeight()) / 2f + padding;
        } else {
            bitmapTop = (float) (padded.height() - scaledBitmap.getHeight()) + padding;
        }

        // Calculate right, top and left of the bounds
        right = getWidth() - bitmapLeft;
        // right, set above as width minus bitmapLeft, equals the image's right edge because the
        // image is centered horizontally.
        top = 0f + bitmapTop;
        left = 0f + bitmapLeft;

        // Calculate [bounds.bottom] offset by parent
        if (centered) {
            // In centered mode bottom mirrors top the same way. Otherwise it is the padded bottom,
            // which the image touches.
            bottom = getHeight() - bitmapTop;
        } else {
            bottom = getHeight() - padding;
        }

        // Bounding rectangle for Left, Top, Right and Bottom
        bounds = new RectF(left, top, right, bottom);

        // Update corner overlay bitmap
        updateOverlay();
    }

    /**
     * Builds the corner overlay with the bounds' height and the drawable's width (half on the
     * small layout). It is drawn into a fresh bitmap after the old one is recycled.
     */
    private void updateOverlay() {
        overlayRect = new RectF(bounds);

        if (cornerDrawable == null) {
            cornerDrawable = getResources().getDrawable(R.drawable.corner_drawable);
        }

        if (smallLayout) {
            // Integer division, so an odd intrinsic width loses half a pixel.
            overlayRect.right = overlayRect.left + cornerDrawable.getIntrinsicWidth() / 2;
        } else {
            overlayRect.right = overlayRect.left + (float) cornerDrawable.getIntrinsicWidth();
        }

        // Fixed corner size
        cornerDrawable.setBounds(0, 0, (int) overlayRect.width(), (int) overlayRect.height());

        if(overlayBitmap != null && !overlayBitmap.isRecycled()) {
            overlayBitmap.recycle();
        }
        overlayBitmap = Bitmap.createBitmap((int) overlayRect.width(), (int) overlayRect.height(),
                Bitmap.Config.ARGB_8888);
        overlayCanvas = new Canvas(overlayBitmap);
        cornerDrawable.draw(overlayCanvas);
    }

    @Override
    protected void onSizeChanged(int wid, int h, int oldw, int oldh) {
        super.onSizeChanged(wid, h, oldw, oldh);
        // recomputeLayout depends on getWidth, so the first size change with a nonzero width
        // reruns the layout. Later size changes keep the old layout.
        if (!sized && wid > 0) {
            setImageBitmap(sourceBitmap);
            sized = true;
        }
    }

    /**
     * Given the bounds that this object should fit in, what size should
     * the bitmap be, given that it must scale to fit inside the
     * bounds without changing its aspect ratio?
     *
     * @param bmpWidth     The bitmap's actual width
     * @param bmpHeight    The bitmap's actual height
     * @param bitmapWidth  The width of the bounds
     * @param bitmapHeight The height of the bounds
     * @return The adjusted width and height of the bitmap to maintain its aspect
     * ratio while fitting inside its bounds.
     */
    private int[] computeScaledSize(
            int bmpWidth, int bmpHeight, int bitmapWidth, int bitmapHeight) {

        int targetWidth;
        int targetHeight;
        // Aspect ratios are compared by cross-multiplying instead of dividing. E.g. 400x200 into
        // 300x300: 120000 > 60000, so the width is 300 and the height is 300*200/400 = 150.
        int[] ret = new int[2];

        // Compute how the bitmap needs to be scaled in order to
        // fit inside its bounds as well as maintain its original
        // aspect ratio.
        if (bmpWidth * bitmapHeight > bmpHeight * bitmapWidth) {
            // If bitmap is wide and short, fit the width.
            targetWidth = bitmapWidth;
            // Integer arithmetic, so the derived side truncates toward zero.
            targetHeight = targetWidth * bmpHeight / bmpWidth;
        } else {
            // If the bitmap is tall and narrow, fit the height.
            targetHeight = bitmapHeight;
            targetWidth = targetHeight * bmpWidth / bmpHeight;
        }

        ret[0] = targetWidth;
        ret[1] = targetHeight;
        return ret;
    }
}
