/*
 * Draws one magazine page thumbnail. The source bitmap is scaled to fit inside padded bounds,
 * centred across, and either placed at the bottom or centred top to bottom. A shadow strip, page
 * label, bookmark mark, corner badge and next or previous arrow are then laid over it.
 * setImageBitmap stores the source and calls scaleImage. scaleImage fixes the image rectangle and
 * its offsets, then buildShadow prepares the shadow bitmap, and onDraw only reads these results.
 * The view has no width before layout, so onSizeChanged repeats the scaling once the first real
 * size arrives. The arrow, mark and shadow drawables are static and shared by all instances.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import melnevex.lib.R;

public class ObMagazineImageView extends ImageView {

    private float topBound;
    private float rightBound;

    /**
     * Static, so each drawable is loaded once and kept for every instance.
     */
    private static Drawable frameDrawable;
    private static Drawable markDrawable;
    private static Drawable nextArrowDrawable;
    private static Drawable prevArrowDrawable;
    private boolean smallLayout, showMark = false, centerVertically = false, sizeApplied;
    private TextView pageLabel;
    private Bitmap sourceBitmap, scaledBitmap, shadowBitmap, placeholderBitmap;
    private RectF imageRect, shadowRect;
    /**
     * imageX and imageY are where the scaled bitmap's top-left corner is drawn. The bounds
     * together form imageRect.
     */
    private float leftBound, bottomBound, imageX, imageY;
    private Canvas shadowCanvas;

    private int padding, paddingBase;
    private boolean showNextArrow = false;
    private boolean showPrevArrow = false;
    private boolean showCorner = false;

    public ObMagazineImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadPlaceholder();
    }

    public ObMagazineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadPlaceholder();
    }

    public ObMagazineImageView(Context context) {
        super(context);
        loadPlaceholder();
    }

    private void loadPlaceholder() {
        // The field is per instance, so each new view decodes the placeholder in its constructor.
        if (placeholderBitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            placeholderBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.placeholder, options);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // With no source, the placeholder is centred on the view.
            if (sourceBitmap != null) {
                if (!sourceBitmap.isRecycled()) {
                    canvas.drawBitmap(scaledBitmap, imageX, imageY,
                            null);
                    canvas.save();
                    if (pageLabel != null) {
                        // The label is drawn into its own bitmap, then placed so it lines up with
                        // the image's top right corner.
                        Bitmap b = Bitmap.createBitmap(pageLabel.getWidth(),
                                pageLabel.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(b);
                        pageLabel.draw(c);
                        canvas.drawBitmap(b, rightBound - pageLabel.getWidth(),
                                topBound, null);
                    }
                    canvas.restore();
                    // The shadow strip is drawn by drawMark, so it appears even when the mark is
                    // hidden.
                    drawMark(canvas, imageRect);

                    if (showCorner) {
                        drawCorner(canvas, imageRect);
                    }


                    drawArrow(canvas, imageRect);
                }

            } else {
                super.onDraw(canvas);
                canvas.drawBitmap(placeholderBitmap, (getWidth() - placeholderBitmap.getWidth()) / 2,
                        (getHeight() - placeholderBitmap.getHeight()) / 2, null);
            }
        } catch (OutOfMemoryError e) {
            // Errors while drawing are only logged, so a failed frame leaves the view as it is
            // instead of crashing.
            Log.e("ObMagazineImageView", "Out of memory while drawing", e);
        } catch (Exception e) {
            Log.e("ObMagazineImageView", "Error while drawing", e);
        }
    }

    public void enableNextArrow() {
        // The arrows exclude each other: turning one on turns the other off.
        showNextArrow = true;
        showPrevArrow = false;

    }

    public void enablePrevArrow() {
        showPrevArrow = true;
        showNextArrow = false;
    }

    public void hideArrows() {
        showNextArrow = false;
        showPrevArrow = false;
    }

    public void setShowCorner(boolean set) {
        showCorner = set;
    }

    private void drawCorner(Canvas canvas, RectF bounds) {

        // Unlike the arrows, this drawable is looked up on every draw.
        Drawable cornerImage = getResources().getDrawable(R.drawable.corner_badge);

        cornerImage.setBounds(0, 0, cornerImage.getIntrinsicWidth(),
                cornerImage.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(cornerImage.getIntrinsicWidth(),
                cornerImage.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        cornerImage.draw(new Canvas(b));

        // The badge is shifted 2px right and 2px up, so it overhangs the image's top right corner
        // slightly.
        canvas.drawBitmap(b, bounds.right - cornerImage.getIntrinsicWidth()
                + 2f, bounds.top - 2f, null);
    }

    private void drawArrow(Canvas canvas, RectF bounds) {
        // Only one arrow is drawn, next first, at the image's top right corner. A new bitmap is
        // built for it on each draw.
        if (showNextArrow == true) {

            if (nextArrowDrawable == null) {
                nextArrowDrawable = getResources().getDrawable(
                        R.drawable.next_arrow);
                nextArrowDrawable.setBounds(0, 0,
                        nextArrowDrawable.getIntrinsicWidth(),
                        nextArrowDrawable.getIntrinsicHeight());

            }

            Bitmap b = Bitmap.createBitmap(
                    nextArrowDrawable.getIntrinsicWidth(),
                    nextArrowDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            nextArrowDrawable.draw(c);
            canvas.drawBitmap(b, bounds.right
                    - nextArrowDrawable.getIntrinsicWidth(), bounds.top, null);

        } else if (showPrevArrow == true) {
            if (prevArrowDrawable == null) {
                prevArrowDrawable = getResources().getDrawable(
                        R.drawable.prev_arrow);
                prevArrowDrawable.setBounds(0, 0,
                        prevArrowDrawable.getIntrinsicWidth(),
                        prevArrowDrawable.getIntrinsicHeight());

            }

            Bitmap b = Bitmap.createBitmap(
                    prevArrowDrawable.getIntrinsicWidth(),
                    prevArrowDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            prevArrowDrawable.draw(c);
            canvas.drawBitmap(b, bounds.right
                    - prevArrowDrawable.getIntrinsicWidth(), bounds.top, null);

        }

    }

    private void drawMark(Canvas canvas, RectF bounds) {
        canvas.drawBitmap(shadowBitmap, shadowRect.left, shadowRect.top, null);

        RectF markRect = new RectF(bounds);
        if (showMark) {

            if (markDrawable == null) {
                markDrawable = getResources().getDrawable(R.drawable.mark_icon);
            }
            // Small layouts use half the icon's natural size.
            int width = smallLayout ? markDrawable.getIntrinsicWidth() / 2
                    : markDrawable.getIntrinsicWidth();

            int height = smallLayout ? markDrawable.getIntrinsicHeight() / 2
                    : markDrawable.getIntrinsicHeight();

            // The mark sits in the bottom right corner of the image. The bottom comes from the
            // copy of bounds.
            markRect.left = bounds.right - width;
            markRect.top = bounds.bottom - height;
            markRect.right = bounds.right;
            markRect.bottom = markRect.bottom;
            markDrawable.setBounds(0, 0, (int) markRect.width(),
                    (int) markRect.height());

            Bitmap b = Bitmap.createBitmap((int) markRect.width(),
                    (int) markRect.height(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            markDrawable.draw(c);
            canvas.drawBitmap(b, markRect.left, markRect.top, null);
        }
    }

    public void setShowMark(boolean show) {
        showMark = show;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Only sourceBitmap is set; ImageView's own drawable is left as it was. A null or recycled
        // bitmap just redraws, which shows the placeholder for null.
        sourceBitmap = bitmap;
        if (bitmap != null && !sourceBitmap.isRecycled())
            try {
                scaleImage();
            } catch (Exception e) {
                // When scaling fails, scaledBitmap is null, so onDraw's drawing fails and is
                // logged.
                scaledBitmap = null;
                Log.e("ObMagazineImageView", "Error while scaling", e);
            }

        postInvalidate();
    }

    private void scaleImage() {
        // The previous scaled copy is freed before a new one replaces it.
        if (scaledBitmap != null && !scaledBitmap.isRecycled())
            scaledBitmap.recycle();

        // Views narrower than 200px get a smaller margin and half-size decorations.
        if (getWidth() < 200) {
            smallLayout = true;
        } else {
            smallLayout = false;
        }

        int[] size;
        int imgWidth = sourceBitmap.getWidth();
        int imgHeight = sourceBitmap.getHeight();

        if (smallLayout) {
            // The margin adds both side paddings, a fixed 5px or 10px, and the padding field. The
            // same margin is used on all four sides.
            paddingBase = getPaddingLeft() + 5 + getPaddingRight();
        } else {
            paddingBase = getPaddingRight() + 10 + getPaddingLeft();

        }
        paddingBase += padding;
        Rect bounds = new Rect(paddingBase, paddingBase, getWidth()
                - paddingBase, getHeight() - paddingBase);
        // Example: an 800x600 image in 400x400 bounds is limited by width and becomes 400x300.
        size = fitSize(imgWidth, imgHeight, bounds.width(), bounds.height());

        int width = size[0];
        int height = size[1];
        float scaleFactorWidth = (float) width / imgWidth;
        float scaleFactorHeight = (float) height / imgHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactorWidth, scaleFactorHeight);
        scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, imgWidth,
                imgHeight, matrix, true);

        // Centres the image horizontally inside the inset bounds. Example: view width 600 with
        // margin 10 and image width 400 gives x 100.
        imageX = (bounds.width() - scaledBitmap.getWidth()) / 2.0f + paddingBase;

        if (centerVertically)
            imageY = (bounds.height() - scaledBitmap.getHeight()) / 2.0f
                    + paddingBase;
        else
            imageY = bounds.height() - scaledBitmap.getHeight() + paddingBase;

        // Horizontal centring is symmetric, so this is the image's right edge: 600 minus 100 gives
        // 500, which is 100 plus 400.
        rightBound = getWidth() - imageX;

        topBound = imageY + 0;
        leftBound = imageX + 0;

        if (centerVertically)
            bottomBound = getHeight() - imageY;
        else
            bottomBound = getHeight() - paddingBase;

        imageRect = new RectF(leftBound, topBound, rightBound, bottomBound);

        buildShadow();
    }

    private void buildShadow() {
        // The shadow spans the image's height and sits on its left edge, as wide as the frame
        // drawable, or half as wide in small layouts.
        shadowRect = new RectF(imageRect);
        if (frameDrawable == null)
            frameDrawable = getResources().getDrawable(R.drawable.page_shadow);
        if (smallLayout) {
            shadowRect.right = shadowRect.left + frameDrawable
                    .getIntrinsicWidth() / 2;
        } else {
            shadowRect.right = shadowRect.left
                    + frameDrawable.getIntrinsicWidth();
        }

        frameDrawable.setBounds(0, 0,
                (int) shadowRect.width(),
                (int) shadowRect.height());

        // The old shadow bitmap is freed before a new one is built for the new rectangle.
        if (shadowBitmap != null && !shadowBitmap.isRecycled())
            shadowBitmap.recycle();

        shadowBitmap = Bitmap.createBitmap((int) shadowRect.width(),
                (int) shadowRect.height(), Bitmap.Config.ARGB_8888);
        shadowCanvas = new Canvas(shadowBitmap);
        frameDrawable.draw(shadowCanvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first positive width repeats the scaling with real dimensions, since a bitmap set
        // before layout was fitted to a zero-sized view.
        if (!sizeApplied && w > 0) {
            setImageBitmap(sourceBitmap);
            sizeApplied = true;
        }
    }

    private int[] fitSize(int srcWidth, int srcHeight, int maxWidth,
                          int maxHeight) {
        int[] size = new int[2];
        // Cross-multiplying compares aspect ratios without division. Both source sides must be
        // above zero, because one of them is a divisor.
        if (srcWidth * maxHeight > srcHeight * maxWidth) {
            size[0] = maxWidth;
            size[1] = (size[0] * srcHeight) / srcWidth;
        } else {
            size[1] = maxHeight;
            size[0] = (size[1] * srcWidth) / srcHeight;
        }
        return size;
    }

}
