/*
 * Builds and shows an alert with one or two buttons from a shared layout. It fills in the title,
 * message and button texts and hides the unused parts. Each button dismisses its own dialog before
 * running its optional callback, and the static field holds the newest dialog.
 */
package melnevex.lib.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import melnevex.lib.R;

public class DialogHelper {
	
	/**
	 * Shared across calls. Each showDialog replaces it, and each button handler dismisses the
	 * dialog that owns the clicked button.
	 */
	private static Dialog dialog;
	
	public static interface PrimaryCallback {
		public void onSelected();
	}

	public static interface SecondaryCallback {
		public void onSelected();
	}
			
	/**
	 * title must not be null because equals is called on it; either callback may be null.
	 */
	public static void showDialog(Context context, boolean isDoubleButton, String title, String mesg, String btn1, 
			String btn2, boolean isCancelable, boolean isCenterMesg, final PrimaryCallback callback1, final SecondaryCallback callback2) {
		if (context == null) return;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.asg_alert_dialog, null);
		
		TextView tvTitle = (TextView) layout.findViewById(R.id.txtTitle);
		tvTitle.setTextColor(Color.BLACK);
		TextView tvMesg = (TextView) layout.findViewById(R.id.txtMessage);
		tvMesg.setTextColor(Color.BLACK);
		Button btnSecond = (Button) layout.findViewById(R.id.buttonSecond);
		Button btnFirst = (Button) layout.findViewById(R.id.buttonFirst);
		View devider = (View) layout.findViewById(R.id.divide);
		
		// An empty title hides the title view rather than leaving a blank row.
		if (title.equals("")) {
			tvTitle.setVisibility(View.GONE);
		}else {
			tvTitle.setText(title);
		}
		
		tvMesg.setText(mesg);
		if (isCenterMesg) {
			tvMesg.setGravity(Gravity.CENTER);
		}
		
		// In single-button mode, btn2 and callback2 go unused because the second button and its
		// divider are hidden.
		if (isDoubleButton) {
			btnSecond.setText(btn2);
			btnFirst.setText(btn1);
		}else {
			btnFirst.setText(btn1);
			btnSecond.setVisibility(View.GONE);
			devider.setVisibility(View.GONE);
		}
		
		final Dialog ownDialog = new Dialog(context);
		btnFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dismissing before the callback keeps this dialog from staying on screen
				// while the callback runs, including when it calls showDialog again.
				ownDialog.dismiss();
				if (callback1 != null)
					callback1.onSelected();
			}
		});
		
		btnSecond.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ownDialog.dismiss();
				if (callback2 != null)
					callback2.onSelected();
			}
		});
		
		dialog = ownDialog;
		// Outside touches never cancel the dialog; isCancelable governs only the back key.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(isCancelable);
		// The no-title feature must be requested before setContentView, or the window throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		// ColorDrawable(0) is fully transparent, so only the layout's own background shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// context must be an Activity for this cast to succeed; if that activity is finishing, the
		// dialog is built but not shown.
		if (context != null && dialog != null && !((Activity) context).isFinishing() ) {
			dialog.show();
		}
	}
}
