/*
 * Draws a bitmap scaled to fit inside the view, inset by a padding-based margin and horizontally
 * centred, either bottom-aligned or vertically centred; with no bitmap it shows a placeholder.
 * setImageBitmap stores the source and runs layoutImage. That builds the scaled copy, the content
 * rectangle and, through the overridable layoutOverlay, the overlay strip. onDraw then paints the
 * background hook, scaled image, overlay, optional corner, badge and corner icons from that cached
 * state. onSizeChanged repeats the layout once the view first has a width, and the decorative
 * drawables and the placeholder live in static fields shared by every instance.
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

import melnevex.lib.R;

public class ObBaseImageView_V3 extends ImageView {

    /**
     * Decoded by the first instance constructed and shared by all later ones; drawn centred
     * whenever sourceBitmap is null.
     */
    private static Bitmap placeholderBitmap;

    /**
     * Area covered by the scaled image, in view coordinates; set by layoutImage and handed to
     * every draw helper.
     */
    protected RectF contentRect;
    /**
     * Overlay strip along the left edge of contentRect, as built by layoutOverlay.
     */
    protected RectF overlayRect;

    /**
     * Bitmap exactly as passed to setImageBitmap; this class only reads it and never recycles it.
     */
    private Bitmap sourceBitmap;
    /**
     * Scaled copy of sourceBitmap owned by this view; layoutImage recycles the previous copy
     * before making a new one.
     */
    private Bitmap scaledBitmap;
    /**
     * Arrow rendered at overlayRect's size; recycled and rebuilt on each layoutOverlay.
     */
    private Bitmap overlayBitmap;

    /**
     * Decoration switches read by onDraw and its helpers; all of them start false.
     */
    private boolean showCorner = false;
    private boolean centerVertically = false;
    private boolean showTopRight = false;
    private boolean showRibbon = false;
    private boolean showBadge = false;

    /**
     * Shared by all instances and loaded from resources on first use.
     */
    private static Drawable cornerDrawable;
    private static Drawable topRightDrawable;
    private static Drawable ribbonDrawable;
    private static Drawable arrowDrawable;

    /**
     * True when the view was narrower than 200 px at the last layoutImage; it halves the corner
     * and arrow sizes and lowers the base margin from 10 to 5.
     */
    protected boolean compact;

    /**
     * Top-left position of scaledBitmap inside the view, computed by layoutImage.
     */
    private float offsetX;
    private float offsetY;

    /**
     * Edges from which layoutImage builds contentRect; they are read nowhere else.
     */
    private float leftBound;
    private float topBound;
    private float rightBound;
    private float bottomBound;

    /**
     * Set once the first positive width has triggered a relayout in onSizeChanged, so later size
     * changes don't redo it.
     */
    private boolean sized;
    /**
     * Inset applied on all four sides before fitting, taken from getContentOffset.
     */
    protected int margin;
    /**
     * Canvas on the most recently rendered overlay bitmap; subclasses reuse this field for their
     * own buffers.
     */
    protected Canvas bufferCanvas;

    /**
     * Added to the margin by getContentOffset; starts at 0.
     */
    private int extraPadding;

    public ObBaseImageView_V3(Context context) {
        super(context);
        initPlaceholder();
    }

    public ObBaseImageView_V3(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlaceholder();
    }

    public ObBaseImageView_V3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPlaceholder();
    }

    /**
     * Decodes the shared placeholder only when no earlier instance has. inPurgeable lets older
     * Android versions reclaim its pixels.
     */
    private void initPlaceholder() {
        if(placeholderBitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder, options);
        }
    }

    /**
     * Paints from the state prepared by layoutImage: background hook, scaled image at offsetX and
     * offsetY, then overlay and corner. The badge and corner icons follow restore calls, so they
     * use the canvas state from before drawBackground. OutOfMemoryError is printed and any other
     * exception ignored, so a failing frame keeps whatever was drawn before the failure.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (sourceBitmap != null) {
                // A recycled source skips all custom drawing, leaving only what super.onDraw
                // produced.
                if (!(sourceBitmap.isRecycled())) {
                    canvas.save();
                    drawBackground(canvas, contentRect);

                    canvas.drawBitmap(scaledBitmap, offsetX, offsetY, null);
                    drawCorner(canvas, contentRect);
                    if (showBadge){
                        canvas.restore();
                        canvas.save();

                        drawBadge(canvas, contentRect);
                    }

                    canvas.restore();

                    drawCornerIcons(canvas, contentRect);
                }
            } else {
                super.onDraw(canvas);
                // Centring uses integer division: a 300 x 400 view with a 100 x 100 placeholder
                // puts it at (100, 150).
                canvas.drawBitmap(placeholderBitmap,
                        (getWidth() - placeholderBitmap.getWidth()) / 2,
                        (getHeight() - placeholderBitmap.getHeight()) / 2,
                        null
                );
            }
        }catch (java.lang.OutOfMemoryError exception){
            System.out.println("Out of Memory");
        } catch (Exception e){

        }
    }

    /**
     * Loads the badge drawable on every call and renders it at its intrinsic size into a temporary
     * bitmap. It is placed 2 px past contentRect's right and top edges: with right at 250 and a 40
     * px badge, x is 250 - 40 + 2 = 212.
     */
    private void drawBadge(Canvas canvas, RectF contentRect) {
        Drawable drawable = getResources().getDrawable(R.drawable.badge);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        Bitmap tempBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempBitmap);

        drawable.draw(tempCanvas);
        canvas.drawBitmap(tempBitmap, contentRect.right - drawable.getIntrinsicWidth() + 2, contentRect.top - 2, null);

    }

    /**
     * Draws at most one icon, flush with contentRect's top-right corner; the top-right icon wins
     * over the ribbon when both flags are set. Each call first renders the drawable into a new
     * temporary bitmap.
     */
    private void drawCornerIcons(Canvas canvas, RectF contentRect) {
        if (showTopRight) {
            if (ribbonDrawable == null) {
                topRightDrawable = getResources().getDrawable(R.drawable.top_right);
                topRightDrawable.setBounds(0, 0, topRightDrawable.getIntrinsicWidth(), topRightDrawable.getIntrinsicHeight());
            }

            Bitmap tempBitmap = Bitmap.createBitmap(topRightDrawable.getIntrinsicWidth(), topRightDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBitmap);

            topRightDrawable.draw(tempCanvas);
            canvas.drawBitmap(tempBitmap, contentRect.right - topRightDrawable.getIntrinsicWidth(), contentRect.top , null);
        } else if (showRibbon) {
            if (ribbonDrawable == null) {
                ribbonDrawable = getResources().getDrawable(R.drawable.ribbon);
                ribbonDrawable.setBounds(0, 0, ribbonDrawable.getIntrinsicWidth(), ribbonDrawable.getIntrinsicHeight());
            }

            Bitmap tempBitmap = Bitmap.createBitmap(ribbonDrawable.getIntrinsicWidth(), ribbonDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBitmap);

            ribbonDrawable.draw(tempCanvas);
            canvas.drawBitmap(tempBitmap, contentRect.right - ribbonDrawable.getIntrinsicWidth(), contentRect.top, null);
        }

    }

    /**
     * Hook called after canvas.save and before the scaled image, so whatever a subclass draws here
     * lies underneath the image; empty in this class.
     */
    protected void drawBackground(Canvas canvas, RectF contentRect) {
    }

    /**
     * Draws the strip built by layoutOverlay at its own position. overlayBitmap is only created in
     * layoutOverlay, so a subclass that replaces layoutOverlay also replaces this method.
     */
    protected void drawOverlay(Canvas canvas, RectF contentRect) {
        canvas.drawBitmap(overlayBitmap, overlayRect.left, overlayRect.top, null);
    }

    /**
     * Always draws the overlay first. When showCorner is set, it then draws the corner drawable at
     * contentRect's bottom-right at its intrinsic size, halved when compact: a 60 x 60 drawable in
     * compact mode covers the last 30 x 30 px.
     */
    private void drawCorner(Canvas canvas, RectF contentRect) {
        drawOverlay(canvas, contentRect);
        
        RectF cornerRect = new RectF(contentRect);

        if (showCorner) {
            if (cornerDrawable == null) {
                cornerDrawable = getResources().getDrawable(R.drawable.corner);
            }
            int w;
            int h;
            if (compact) {
                w = cornerDrawable.getIntrinsicWidth() / 2;
                h = cornerDrawable.getIntrinsicHeight() / 2;
            } else {
                w = cornerDrawable.getIntrinsicWidth();
                h = cornerDrawable.getIntrinsicHeight();
            }

            cornerRect.left = contentRect.right - w;
            cornerRect.top = contentRect.bottom - h;
            cornerRect.right = contentRect.right;
            cornerRect.bottom = cornerRect.bottom;
            cornerDrawable.setBounds(0, 0, (int) cornerRect.width(), (int) cornerRect.height());

            Bitmap tempBitmap = Bitmap.createBitmap((int) cornerRect.width(), (int) cornerRect.height(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBitmap);

            cornerDrawable.draw(tempCanvas);
            canvas.drawBitmap(tempBitmap, cornerRect.left, cornerRect.top, null);
        }
    }

    /**
     * Keeps the bitmap for this class's own drawing instead of handing it to ImageView, lays it
     * out when it is usable, and always schedules a redraw, so passing null shows the placeholder.
     * getContentOffset runs before layoutImage updates compact, so the margin uses the compact
     * value from the previous layout, which is false the first time.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;

        if (bitmap != null) {
            try {
                if (!(bitmap.isRecycled())) {
                    margin = getContentOffset();
                    layoutImage();
                }
            }catch (Exception e){
                Log.d("Bitmap", "error setImage");
            }
        }
        postInvalidate();
    }

    /**
     * Recomputes all geometry from the current view size. Example: a 300 x 400 view with margin 10
     * gives 280 x 380 bounds. A 600 x 800 image is wider in ratio (600*380 > 800*280), so it
     * scales to 280 x 373. offsetX is then 10, and offsetY is 17 when bottom-aligned (380 - 373 +
     * 10) or 13.5 when centred.
     */
    private void layoutImage() {
        // The old scaled copy is freed before the new one is allocated, so each view holds at most
        // one.
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }

        if(this.getWidth()<200){
            compact = true;
        }else{
            compact = false;
        }

        int imageWidth = sourceBitmap.getWidth();
        int imageHeight = sourceBitmap.getHeight();

        Rect boundsIn = new Rect(margin, margin, getWidth() - margin, getHeight() - margin);


        int[] size = fitSize(imageWidth, imageHeight, boundsIn.width(), boundsIn.height());
        float scaleX = (float) size[0] / (float) imageWidth;
        float scaleY = (float) size[1] / (float) imageHeight;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(scaleX, scaleY);
        
        // Passing true applies filtering while scaling, for a smoother result.
        scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, imageWidth, imageHeight, scaleMatrix, true);

        offsetX = (boundsIn.width() - scaledBitmap.getWidth()) / 2.0F + margin;

        if (centerVertically) {
            offsetY = (boundsIn.height() - scaledBitmap.getHeight()) / 2.0F + margin;
        } else {
            offsetY = (float) (boundsIn.height() - scaledBitmap.getHeight()) + margin;
        }

        // Right, and bottom when centred, mirror the left and top offsets because the image is
        // centred on those axes. When bottom-aligned, bottomBound equals offsetY plus the scaled
        // height, 390 in the example above.
        rightBound = getWidth() - offsetX;
        topBound = offsetY + 0;
        leftBound = offsetX + 0;
        if (centerVertically)bottomBound = getHeight() - offsetY;
        else bottomBound = (getHeight() - margin);

        contentRect = new RectF(leftBound, topBound, rightBound, bottomBound);

        // Runs last because the overlay is sized from contentRect.
        layoutOverlay();
    }

    /**
     * Sums both side paddings, plus 5 px when compact or 10 px otherwise, plus extraPadding; 4 px
     * padding each side, not compact, gives 18. The same value insets all four sides, so top and
     * bottom padding are not counted.
     */
    protected int getContentOffset() {
        int pad;
        if (compact) {
            pad = getPaddingLeft() + 5 + getPaddingRight();
        }
        else {
            pad = getPaddingRight() + 10 + getPaddingLeft();
        }
        return pad + extraPadding;
    }

    /**
     * Builds a strip at contentRect's left edge, full content height and as wide as the arrow
     * drawable (half that when compact). It recycles the previous strip bitmap and renders the
     * arrow stretched into a new one; subclasses override this to build their own decorations
     * instead.
     */
    protected void layoutOverlay() {
        overlayRect = new RectF(contentRect);

        if (arrowDrawable == null) {
            arrowDrawable = getResources().getDrawable(R.drawable.arrow);
        }

        if (compact) {
            overlayRect.right = overlayRect.left + arrowDrawable.getIntrinsicWidth() / 2;
        } else {
            overlayRect.right = overlayRect.left + arrowDrawable.getIntrinsicWidth();
        }
        arrowDrawable.setBounds(0, 0, (int) overlayRect.width(), (int) overlayRect.height());
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            overlayBitmap.recycle();
        }
        overlayBitmap = Bitmap.createBitmap((int) overlayRect.width(), (int) overlayRect.height(), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(overlayBitmap);
        arrowDrawable.draw(bufferCanvas);
    }

    /**
     * Lays out the stored bitmap again the first time the view gets a positive width, since a
     * bitmap set earlier was laid out before the view had a width. The sized flag stops later
     * resizes from redoing this, so they keep the first geometry; with a null sourceBitmap the
     * call only redraws.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(!sized && w > 0) {
            setImageBitmap(sourceBitmap);
            sized = true;
        }
    }

    /**
     * Picks the limiting side by cross-multiplying the aspect ratios, which avoids floating-point
     * division; the other side follows with integer truncation. An 800 x 600 image in a 280 x 380
     * box is wider in ratio (800*380 > 600*280), giving 280 x 210.
     */
    private int[] fitSize(int width, int height, int displayWidth, int displayHeight) {
        int[] imageSize = new int[2];

        if (width * displayHeight > height * displayWidth) {
            imageSize[0] = displayWidth; //match out bounds width
            imageSize[1] = imageSize[0] * height / width;
        } else {
            imageSize[1] = displayHeight; //match out bounds height
            imageSize[0] = imageSize[1] * width / height;
        }
        return imageSize;
    }
}
