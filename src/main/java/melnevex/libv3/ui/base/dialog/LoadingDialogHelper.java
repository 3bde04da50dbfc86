/*
 * Wraps one reusable progress dialog for an activity, showing it with a message and a cancel
 * button. The dialog is built on the first show and reused by later calls, which hide it and
 * rebuild its content. Tapping the cancel button or the progress background cancels it, which runs
 * any cancel listener given to show. Showing and hiding go through DialogUtils.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.libv3.R;

public class LoadingDialogHelper {

    /**
     * Null until the first show; after that the same instance is kept for the helper's lifetime.
     */
    private Dialog dialog;
    private Activity activity;

    public LoadingDialogHelper(Activity act){
        activity = act;
    }


    /**
     * Shared by the cancel button and the background layout. cancel() still works when the dialog
     * was made non-cancelable, because that flag only affects back and outside touches.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancelDialog();
        }
    };

    public void show(boolean cancelable, String content){
        show(cancelable, content, null);
    }

    public void show(boolean cancelable, String content, DialogInterface.OnCancelListener listener){
        if(dialog == null){
            dialog = new Dialog(activity, R.style.dialog_progress_theme);
        }
        else{
            // A reused dialog is hidden before its content view is replaced and shown again.
            hide();
        }

        dialog.setCancelable(cancelable);

        dialog.setContentView(R.layout.dialog_progress);

        TextView contentTextView = (TextView)dialog.findViewById(R.id.tvcontent);
        ImageButton cancelButton = (ImageButton)dialog.findViewById(R.id.imageButtonCancelProgress);
        cancelButton.setOnClickListener(cancelClickListener);

        RelativeLayout pBgView = (RelativeLayout)dialog.findViewById(R.id.relativeProgressBg);
        pBgView.setOnClickListener(cancelClickListener);

        contentTextView.setText(content);
        DialogUtils.showDialog(activity, dialog);
        // The listener is set only when non-null. Because the dialog is reused, a listener from an
        // earlier call stays attached when a later call passes null.
        if(listener!=null){
            dialog.setOnCancelListener(listener);
        }

    }

    public void hide(){
        DialogUtils.hideDialog(activity, dialog);
    }

    public void cancelDialog(){
        // Cancels only a dialog that is showing, so calls before the first show or after hiding do
        // nothing.
        if(dialog != null && dialog.isShowing())
            dialog.cancel();
    }

    /**
     * Reports false before the first show, when no dialog exists yet.
     */
    public boolean isShowing(){
        if(dialog != null){
            return dialog.isShowing();
        }else{
            return false;
        }
    }
}
