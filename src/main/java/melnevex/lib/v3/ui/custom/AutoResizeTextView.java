/*
 * A TextView that shrinks its text until it fits the space it is laid out in. Text changes reset
 * the size to the original and flag a resize, and real size changes flag one too; onLayout then
 * calls resizeText. resizeText measures the text off screen with StaticLayout at smaller and
 * smaller sizes down to minTextSize. If the text still does not fit at that size, it cuts the text
 * and ends it with an ellipsis. The setTextSize overrides record the caller's size as
 * originalTextSize, while resizeText applies the fitted size through super so that original is
 * kept.
 */
package melnevex.lib.v3.ui.custom;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {
    public interface TextResizeListener {
        void onTextResized(TextView textView, float oldSize, float newSize);
    }

    private static final String mEllipsis = "...";

    private TextResizeListener listener;
    private boolean needsResize = false;
    /**
     * Only resetTextSize sets this; while it is 0, resizeText starts from originalTextSize.
     */
    private float currentTextSize = 0;
    private float originalTextSize;

    /**
     * Pixels, because resizeText applies sizes with COMPLEX_UNIT_PX; it is both the shrink floor
     * and the size at which the ellipsis branch can run.
     */
    private float minTextSize = 20;

    /**
     * Kept in sync by the setLineSpacing override so StaticLayout measures with the same spacing
     * the view draws with.
     */
    private float lineSpacingMultiplier = 1.0f;

    private float lineSpacingExtra = 0.0f;

    private boolean ellipsizeEnabled = true;

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        originalTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        needsResize = true;
        // Restores the original size so new text is measured again from the full size and not from
        // an earlier shrunk size.
        resetTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // The size set here is the starting point for later resizes; resizeText bypasses this
        // override so the fitted size does not replace it.
        originalTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    public void resetTextSize() {
        if (originalTextSize > 0) {
            // Goes through super in pixels so the setTextSize override does not overwrite
            // originalTextSize.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            currentTextSize = originalTextSize;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed || needsResize) {
            // Content width inside the compound padding; for example a 300 px wide view with 16 px
            // padding on each side gives 268.
            int widthLimit = (r - l) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (b - t) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            // Runs before super.onLayout so the fitted size is in place before the TextView lays
            // out its text.
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, l, t, r, b);
    }

    public void resizeText(int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || height <= 0 || width <= 0
                || originalTextSize == 0) {
            return;
        }

        TextPaint textPaint = getPaint();
        float oldTextSize = textPaint.getTextSize();
        // Starts from the smaller of the two sizes, so a later larger setTextSize does not raise
        // the start above the last reset size.
        float targetTextSize = (currentTextSize > 0) ? Math.min(originalTextSize,
                currentTextSize) : originalTextSize;

        int textHeight = measureHeight(text, textPaint, width, targetTextSize);

        // Shrink in steps of 2 until the text fits or the minimum size is reached
        while (textHeight > height && targetTextSize > minTextSize) {
            // Math.max clamps the last step so the loop can end exactly on minTextSize, which the
            // == test below needs; for example 27 with a minimum of 20 goes 25, 23, 21, 20.
            targetTextSize = Math.max(targetTextSize - 2, minTextSize);
            textHeight = measureHeight(text, textPaint, width, targetTextSize);
        }

        // Still too tall at the minimum size: cut the last visible line and append an ellipsis
        if (ellipsizeEnabled && targetTextSize == minTextSize && textHeight > height) {
            TextPaint fitPaint = new TextPaint(textPaint);
            fitPaint.setTextSize(targetTextSize);
            StaticLayout layout = new StaticLayout(text, fitPaint, width,
                    Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
            if (layout.getLineCount() > 0) {
                int lastLine = layout.getLineForVertical(height) - 1;

                if (lastLine < 0) {
                    setText("");
                } else {
                    int start = layout.getLineStart(lastLine);
                    int end = layout.getLineEnd(lastLine);
                    float lineWidth = layout.getLineWidth(lastLine);
                    float ellipseWidth = fitPaint.measureText(mEllipsis);

                    while (width < lineWidth + ellipseWidth) {
                        // Each pass lowers end by one and measures the line from start up to
                        // end+1; once that width plus the ellipsis fits, the text before end is
                        // kept.
                        lineWidth = fitPaint.measureText(text.subSequence(start, --end + 1)
                                .toString());
                    }
                    // setText fires onTextChanged, which sets needsResize and resets the size; the
                    // size applied below then replaces that reset.
                    setText(text.subSequence(0, end) + "...");
                }
            }
        }

        // Through super, so originalTextSize stays as the caller set it.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);

        // Reapplies the stored spacing, and the override stores the same values back, so they do
        // not change.
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);

        if (listener != null) {
            listener.onTextResized(this, oldTextSize, targetTextSize);
        }

        // Cleared last, so the flag that setText sets in the ellipsis branch does not cause
        // another resize.
        needsResize = false;
    }

    private int measureHeight(CharSequence source, TextPaint paint, int width, float textSize) {
        // Works on a copy, so the view's own paint keeps its size while trial sizes are measured.
        TextPaint topPaint = new TextPaint(paint);
        topPaint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(source, topPaint, width,
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        return layout.getHeight();
    }
}
