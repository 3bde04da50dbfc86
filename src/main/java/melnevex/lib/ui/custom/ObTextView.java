/*
 * A TextView that picks a bold, thin or medium typeface from app assets, using the ttf_name
 * attribute in the app namespace. Each typeface is loaded from assets once and kept in a static
 * field that all instances share. Any other or missing name gets the medium face.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ObTextView extends TextView {

    public static Typeface s_ttfThin = null;
    public static Typeface s_ttfMedium = null;
    public static Typeface s_ttfBold = null;

    String className = this.getClass().getName();

    Context         context;
    String fontName = null;

    public ObTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        // The font is applied once per attribute in the set, and each pass reads the same ttf_name
        // value. An empty attribute set applies no font, and a null set fails.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {

            fontName = attrs.getAttributeValue(
                    "http://schemas.android.com/apk/res-auto", "ttf_name");

            // Skipped in the layout editor preview.
            if (!isInEditMode())
                applyFont();

        }

    }

    public static Typeface getThinTypeface(Context context) {

        // Created lazily on first request and reused afterwards. The same holds for the bold and
        // medium getters.
        if (s_ttfThin == null) {

            s_ttfThin = Typeface.createFromAsset(context.getAssets(),
                    "DB Helvethaica X Thin Cond v3.2.ttf");

        }

        return s_ttfThin;

    }

    public static Typeface getBoldTypeface(Context context) {

        if (s_ttfBold == null) {

            s_ttfBold = Typeface.createFromAsset(context.getAssets(),
                    "DB Helvethaica X Bd Cond v3.2.ttf");

        }

        return s_ttfBold;

    }

    public static Typeface getMediumTypeface(Context context) {

        if (s_ttfMedium == null) {

            s_ttfMedium = Typeface.createFromAsset(context.getAssets(),
                    "DB Helvethaica X Med Cond v3.2.ttf");

        }
        return s_ttfMedium;

    }

    private void applyFont() {
        if ("DB Helvethaica X Bd Cond v3.2.ttf".equals(fontName))
            setTypeface(getBoldTypeface(context));
        else if ("DB Helvethaica X Thin Cond v3.2.ttf".equals(fontName))
            setTypeface(getThinTypeface(context));
        else
            setTypeface(getMediumTypeface(context));
    }

    @Override
    public void setTypeface(android.graphics.Typeface tf) {
        super.setTypeface(tf);
    }

}
