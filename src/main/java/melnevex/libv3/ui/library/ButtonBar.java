/*
 * A bar view, inflated from the button_bar layout into itself, that shows a title and confirm,
 * cancel and neutral buttons whose clicks go to the ButtonBarListener passed to the constructor.
 * The display mode given at construction picks the title string, and the setters can change the
 * cancel label and the neutral button's visibility afterwards.
 */
package melnevex.libv3.ui.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import melnevex.libv3.R;

public class ButtonBar extends LinearLayout {

    private TextView titleView;
    private Button confirmButton;
    private Button cancelButton;
    private Button neutralButton;

    /**
     * Must not be null, because each button's click handler calls it without a check.
     */
    private ButtonBarListener listener;

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    /**
     * Expects a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setNeutralVisibility(int visible) {
        neutralButton.setVisibility(visible);
    }

    public ButtonBar(Context context, int displayMode, ButtonBarListener listener) {
        super(context);

        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this ButtonBar itself, so root is this view and
        // the params below make the bar fill its parent.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.button_bar, this, true);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        root.setLayoutParams(params);

        titleView = (TextView) root.findViewById(R.id.button_bar_title);
        confirmButton = (Button) root.findViewById(R.id.button_bar_confirm);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ButtonBar.this.listener.onConfirm();
            }
        });
        cancelButton = (Button) root.findViewById(R.id.button_bar_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ButtonBar.this.listener.onCancel();
            }
        });

        neutralButton = (Button) root.findViewById(R.id.button_bar_neutral);
        neutralButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ButtonBar.this.listener.onNeutral();
            }
        });

        // Mode 1 uses library_title_book, 2 uses library_title_magazine and 4 uses
        // library_title_other. Any other value, such as 3, keeps the title text from the layout.
        if(displayMode == 1) {
            titleView.setText(getContext().getResources().getString(R.string.library_title_book));
        } else if(displayMode == 2) {
            titleView.setText(getContext().getResources().getString(R.string.library_title_magazine));
        } else if(displayMode == 4) {
            titleView.setText(getContext().getResources().getString(R.string.library_title_other));
        }
    }

    /**
     * One callback per button, each called from that button's click handler on the UI thread.
     */
    public interface ButtonBarListener {
        public void onConfirm();
        public void onCancel();
        public void onNeutral();
    }
}
