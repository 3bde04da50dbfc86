package melnevex.libv3.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeFitImageView extends RelativeLayout {
    public interface Marker { }

    // Height in pixels cut from the measured height and scrolled off the top when drawing
    private int offset = 120;

    private Marker marker = new Marker() {
    };

    public RelativeFitImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Measures with the height spec's size lowered by offset, down to 0; its mode is kept.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - this.offset), MeasureSpec.getMode(heightMeasureSpec)));
    }

    @Override protected void onDraw(Canvas canvas) {
        // Shifts drawing up by the same offset that measuring removed.
        canvas.translate(0, -this.offset);
        super.onDraw(canvas);
    }
}
