package melnevex.lib.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Shows and hides toasts, dialogs and the keyboard without touching a window whose activity is
 * finishing.
 */
public final class DialogUtils {

	private DialogUtils() {
	}

	/** Whether a window can still be shown or dismissed for this context. */
	private static boolean isAlive(Context context) {
		return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
	}

	/** A toast; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
	public static void showToast(Context context, String message, int duration) {
		if (context != null) {
			Toast.makeText(context, message, duration).show();
		}
	}

	public static void show(Context context, String message, int duration) {
		showToast(context, message, duration);
	}

	public static void showMessage(Context context, String message, int duration) {
		showToast(context, message, duration);
	}

	public static void showDialog(Context context, Dialog dialog) {
		if (dialog != null && !dialog.isShowing() && isAlive(context)) {
			dialog.show();
		}
	}

	public static void show(Context context, Dialog dialog) {
		showDialog(context, dialog);
	}

	public static void dismissDialog(Context context, Dialog dialog) {
		if (dialog != null && dialog.isShowing() && isAlive(context)) {
			dialog.dismiss();
		}
	}

	public static void hideDialog(Context context, Dialog dialog) {
		dismissDialog(context, dialog);
	}

	public static void dismissProgress(Context context, Dialog dialog) {
		dismissDialog(context, dialog);
	}

	/** Lays a shown dialog's content out again, after the content changed. */
	public static void refresh(Context context, Dialog dialog) {
		if (dialog != null && dialog.isShowing() && isAlive(context) && dialog.getWindow() != null) {
			View decor = dialog.getWindow().getDecorView();
			decor.requestLayout();
			decor.invalidate();
		}
	}

	public static void hideKeyboard(Context context, View view) {
		if (context != null && view != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** Dismisses a dialog fragment; allowStateLoss also dismisses after its state was saved. */
	public static void dismissFragment(DialogFragment fragment, boolean allowStateLoss) {
		if (fragment == null || fragment.getFragmentManager() == null) {
			return;
		}
		if (allowStateLoss) {
			fragment.dismissAllowingStateLoss();
		} else {
			fragment.dismiss();
		}
	}

	public static void dismiss(DialogFragment fragment, boolean allowStateLoss) {
		dismissFragment(fragment, allowStateLoss);
	}
}
