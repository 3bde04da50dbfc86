/*
 * Wraps a themed, non-cancelable Dialog that shows a fixed message string and closes when either
 * its close button or its root layout is tapped. show, cancel and dismiss forward to the dialog,
 * and the last two do nothing when it is not showing.
 */
package melnevex.libv3.ui.custom;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melnevex.libv3.R;

public class PopupDialog {
    private Dialog dialog;

    public PopupDialog(Activity activity) {
        setupDialog(activity);
    }

    private void setupDialog(Activity activity) {
        dialog = new Dialog(activity, R.style.dialogTheme);
        // Back and outside touches do not close it; only the click listener does.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.popup_dialog);

        TextView message = (TextView) dialog.findViewById(R.id.dialogMessage);
        ImageButton button = (ImageButton) dialog.findViewById(R.id.closeButton);
        message.setText(activity.getString(R.string.dialogMessage));
        // dismissListener is a field initializer, and those run before the constructor body, so it
        // is already set when setupDialog runs.
        button.setOnClickListener(dismissListener);

        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.dialogRoot);
        layout.setOnClickListener(dismissListener);
    }

    public void show() {
        dialog.show();
    }

    public void cancel() {
        // Guarding on isShowing makes repeated calls, such as a second tap, no-ops.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
        }
    }

    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes through cancel, not dismiss.
            cancel();
        }
    };
}
