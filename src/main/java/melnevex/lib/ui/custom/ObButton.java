/*
 * Button that picks one of three shared ObTextView typefaces by the ttf_name attribute in the
 * res-auto namespace. The name must match a font file name exactly; any other or missing name
 * falls back to the medium face.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ObButton extends Button {
    Context context;
    String fontName;
    String className = this.getClass().getName();

    public ObButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // attrs must be non-null; with zero attributes the loop body never runs and the default
        // typeface stays.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            fontName = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "ttf_name");

            if (!isInEditMode()) {
                applyFont();
            }
        }
    }

    private void applyFont() {
        if ("DB Helvethaica X Bd Cond v3.2.ttf".equals(fontName)) {
            this.setTypeface(ObTextView.getBoldTypeface(this.context));
        } else if ("DB Helvethaica X Thin Cond v3.2.ttf".equals(fontName)) {
            this.setTypeface(ObTextView.getThinTypeface(this.context));
        } else {
            this.setTypeface(ObTextView.getMediumTypeface(this.context));
        }
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }
}
