/*
 * Shows text either in full or shortened to collapsedLength characters with a coloured see-more
 * line below, swapping between the two on each click. setText stores the full text, builds the
 * shortened form from it and redraws. The expanded flag starts true, and getDisplayText returns
 * the shortened form while it is true.
 */
package melnevex.libv3.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import melnevex.libv3.R;

public class ExpandableTextView extends TextView {
    /**
     * Static, so setSeeMoreText changes it for every instance, and only for shortened texts built
     * afterwards.
     */
    private static String seeMoreText = " See More...";
    private CharSequence originalText;
    private CharSequence collapsedText;
    private TextView.BufferType bufferType;

    private boolean expanded = true;
    private int collapsedLength;
    private String linkColor;


    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        // Read from the ExpandableTextView_CollapsedLength attribute, 300 when it is not given.
        collapsedLength = a.getInt(R.styleable.ExpandableTextView_CollapsedLength, 300);
        a.recycle();
        // If text was set while the superclass was constructing, its shortened form is rebuilt
        // here with the collapsedLength just read.
        if (originalText != null) {
            collapsedText = buildCollapsedText(originalText);
            refreshText();
        }

        //Text click listener
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //Toggle the expanded boolean
                expanded = !expanded;
                //Refresh the text
                refreshText();
                view.requestFocusFromTouch();
            }
        });
    }

    private void refreshText() {
        super.setText(getDisplayText(), bufferType);
    }

    private CharSequence getDisplayText() {
        return expanded ? collapsedText : originalText;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        //Reset the text
        this.originalText = text;
        //Build the collapsed text
        this.collapsedText = buildCollapsedText(text);
        //update the buffer type
        this.bufferType = type;
        //Update the textview
        refreshText();
    }


    public void setSeeMoreText(String text) {
        seeMoreText = text;
    }

    public void setLinkColor(int color) {
        // Keeps only the low 24 bits as an HTML colour, so 0xFF3366CC becomes "#3366CC" and alpha
        // is dropped.
        linkColor = String.format("#%06X", 0xFFFFFF & color);

    }

    private CharSequence buildCollapsedText(CharSequence text) {
        CharSequence result = text;
        // Reads originalText, so setText must assign it first. With the default 300, a
        // 350-character text becomes its first 300 characters plus "..."; a 300-character text is
        // returned unchanged.
        if (originalText != null && originalText.length() > collapsedLength) {
            String rawText = originalText.toString().substring(0, collapsedLength) + "...";
            // The two line breaks inside the font tag put the see-more text on its own line after
            // a blank line.
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(rawText)
                    .append(Html.fromHtml("<font color='" + linkColor + "'>&nbsp;<br /><br />" + seeMoreText + "</font>"));

            result = spanBuilder;
        }
        return result;
    }
}
