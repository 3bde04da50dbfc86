/*
 * Builds and shows a fresh two-button AlertDialog on each show call, running the caller's
 * Runnables from the positive and negative buttons. dismiss closes the dialog from the most recent
 * show, so it must not be called before show.
 */
package melnevex.lib.v3.audio.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialog  {
	public Runnable onConfirm = null;
	public Runnable onCancel = null;
	AlertDialog dialog;
	
	public void show(Context context, String title, String message,final String cancelText,
			final String confirmText, final Runnable onConfirm, final Runnable onCancel){
		// Stored in fields and read through ConfirmDialog.this at click time, so each button runs
		// the Runnables from the latest show.
		this.onConfirm = onConfirm;
		this.onCancel = onCancel;
		dialog=new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Neither the back key nor a tap outside closes it, which leaves the two buttons as the
		// way out.
		dialog.setCancelable(false);

		// Setting OK Button
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmText, new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int which) {
		    	ConfirmDialog.this.onConfirm.run();
		      }
		});
		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int which) {
		    	ConfirmDialog.this.onCancel.run();
		      }
		});
		
		// Setting Icon to Dialog
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		
		// Showing Alert Message
		dialog.show();
	}
		
	public void dismiss(){
		dialog.dismiss();
	}

}
