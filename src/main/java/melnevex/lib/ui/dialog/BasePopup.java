package melnevex.lib.ui.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {

	protected final View anchorView;
	protected final PopupWindow popupWindow;
	protected final WindowManager windowManager;

	private View contentView;
	private Drawable background = null;

	/**
	 * onInit runs at the end of this constructor, before any subclass field initializers, so
	 * overrides can't rely on subclass fields.
	 */
	public BasePopup(View anchor) {
		this.anchorView = anchor;
		this.popupWindow = new PopupWindow(anchor.getContext());

		// when a touch even happens outside of the window
		// make the window go away
		this.popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the outside touch after dismissing; all other events go
				// on to the popup.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					BasePopup.this.popupWindow.dismiss();
					return true;
				}

				return false;
			}
		});

		this.windowManager = (WindowManager) anchor.getContext()
				.getSystemService(Context.WINDOW_SERVICE);

		onInit();
	}

	/**
	 * Any one-time initialization code.
	 */
	protected void onInit() {
	};

	/**
	 * Anything that needs to occur as content is pre-showing.
	 */
	protected void onPrepare() {
	}

	/**
	 * Prepares the popup window for displaying the content view.
	 */
	protected void show() {
		// setContentView must be called first. onPrepare runs after this check and before the
		// window settings below, which override anything it sets on them.
		if (contentView == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}

		onPrepare();

		// use a blank background unless one was set
		if (background == null) {
			// A background is always set, even when none was supplied.
			this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			this.popupWindow.setBackgroundDrawable(background);
		}

		// wrap the content and let touches outside reach the popup
		this.popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		this.popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		this.popupWindow.setTouchable(true);
		this.popupWindow.setFocusable(true);
		this.popupWindow.setOutsideTouchable(true);

		this.popupWindow.setContentView(contentView);
	}

	/**
	 * Sets the content view.
	 * 
	 * @param contentView
	 *            to render
	 */
	public void setContentView(View contentView) {
		this.contentView = contentView;
		popupWindow.setContentView(contentView);
	}

	/**
	 * Will dismiss the popup window.
	 */
	public void dismiss() {
		this.popupWindow.dismiss();
	}
}
