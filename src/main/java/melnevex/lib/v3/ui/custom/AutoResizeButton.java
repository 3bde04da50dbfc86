package melnevex.lib.v3.ui.custom;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shrinks its text in 2 px steps down to minTextSize until it fits the text area; at the minimum
 * it cuts the text and appends "...".
 */
public class AutoResizeButton extends Button {

    // Interface for resize notifications
    public interface TextResizeListener {
        void onTextResized(TextView textView, float oldSize, float newSize);
    }

    // Our ellipse string
    private static final String mEllipsis = "...";

    // Resize listener
    private TextResizeListener listener;

    // Flag for text and/or size changes to force a resize
    private boolean needsResize = false;

    // Text size that is set from code. This acts as a starting point for resizing
    private float originalTextSize, currentTextSize = 0f;

    // Lower bounds for text size
    private float minTextSize = 20;

    // Text view line spacing multiplier
    private float lineSpacingMultiplier = 1.0f;

    // Text view additional line spacing
    private float lineSpacingExtra = 0.0f;

    // Add ellipsis to text that overflows at the smallest text size
    private boolean ellipsizeEnabled = true;

    public AutoResizeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // getTextSize returns pixels, so every size field here is in pixels, minTextSize included.
        originalTextSize = getTextSize();
    }

    /**
     * When text changes, set the force resize flag to true and reset the text
     * size if needed.
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        needsResize = true;
        resetTextSize();
    }

    /**
     * If the text view size changed, set the force resize flag to true
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a real change forces a resize; onLayout also resizes whenever its changed flag is
        // set.
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    /**
     * Override the set text size to update our internal reference values
     */
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // Every call from code makes the new size the starting point for later resizes.
        originalTextSize = getTextSize();
    }

    /**
     * Override the set text size to update our internal reference values
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
    }

    /**
     * Override and save the line spacing multiplier and extra
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Kept so the measuring layouts use the same spacing as the view.
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    /**
     * Reset the text to the original size
     */
    public void resetTextSize() {
        if (originalTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            currentTextSize = originalTextSize;
        }
    }

    /**
     * Resize the text size with default width and height
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed || needsResize) {
            // Compound padding includes the drawables, so only the area left for text is used.
            int widthLimit = (r - l) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (b - t) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Resize the text size with specified width and height
     */
    public void resizeText(int width, int height) {
        CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no
        // text or if the original text size has not been initialized
        if (text == null || text.length() == 0 || height <= 0 || width <= 0
                || originalTextSize == 0) {
            return;
        }

        // Get the text view's paint object
        TextPaint textPaint = getPaint();

        // Store the current text size
        float oldTextSize = textPaint.getTextSize();

        // Start from the lesser of the original and the current text size
        float targetTextSize = (currentTextSize > 0) ? Math.min(originalTextSize,
                currentTextSize) : originalTextSize;

        // Get the required text height
        int textHeight = measureHeight(text, textPaint, width, targetTextSize);

        // Until we either fit within our textbox or we hit our minimum text
        // size, keep reducing the size
        while (textHeight > height && targetTextSize > minTextSize) {
            // Clamped so the last step lands exactly on minTextSize, e.g. 25 → 23 → 21 → 20. The
            // == test below relies on this.
            targetTextSize = Math.max(targetTextSize - 2, minTextSize);
            textHeight = measureHeight(text, textPaint, width, targetTextSize);
        }

        // If we had reached our minimum text size and still don't fit, append
        // an ellipsis
        if (ellipsizeEnabled && targetTextSize == minTextSize && textHeight > height) {
            TextPaint fitPaint = new TextPaint(textPaint);
            fitPaint.setTextSize(targetTextSize);
            StaticLayout layout = new StaticLayout(text, fitPaint, width,
                    Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
            if (layout.getLineCount() > 0) {
                // The line crossing the bottom edge is cut off, so the one above it is the last
                // kept. A result of -1 means not even the first line fits, and the text is
                // cleared.
                int lastLine = layout.getLineForVertical(height) - 1;

                if (lastLine < 0) {
                    setText("");
                } else {
                    int start = layout.getLineStart(lastLine);
                    int end = layout.getLineEnd(lastLine);
                    float lineWidth = layout.getLineWidth(lastLine);
                    float ellipseWidth = fitPaint.measureText(mEllipsis);

                    // Trim characters off until we have enough room to draw the
                    // ellipsis
                    while (width < lineWidth + ellipseWidth) {
                        // Each pass shortens the line by one character and measures again, until
                        // the line plus the ellipsis fit within width.
                        lineWidth = fitPaint.measureText(text.subSequence(start, --end + 1)
                                .toString());
                    }
                    // setText fires onTextChanged, which resets the size to originalTextSize and
                    // sets needsResize. That is why the size is applied and the flag cleared only
                    // after this.
                    setText(text.subSequence(0, end) + "...");
                }
            }
        }

        // Apply the final text size and reapply the line spacing
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);

        // Arguments go in (add, mult) order, the same order setLineSpacing takes them.
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);

        // Notify the listener if registered
        if (listener != null) {
            listener.onTextResized(this, oldTextSize, targetTextSize);
        }

        // Reset force resize flag
        needsResize = false;
    }

    // Set the text size of the text paint object and use a static layout to
    // measure the text height off screen
    private int measureHeight(CharSequence source, TextPaint paint, int width, float textSize) {
        // Update the text paint object
        TextPaint topPaint = new TextPaint(paint);
        // Measures on a copy so the view's own paint keeps its size.
        topPaint.setTextSize(textSize);
        // Lay out using a static layout
        StaticLayout layout = new StaticLayout(source, topPaint, width,
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        return layout.getHeight();
    }
}
