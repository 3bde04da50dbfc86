/*
 * A plain holder for one popup menu entry: label, icon, text color and click listener, filled in
 * by ReaderMenuPresenter and passed to QuickAction.addAction.
 */
package melnevex.lib.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

public class MenuItem2 {
	private String label;
	private Drawable icon;
	/**
	 * Stays white unless setTextColor is called; the reader menus set black, and gray for the
	 * current choice.
	 */
	private int textColor = Color.WHITE;
	private View.OnClickListener clickListener;

	public MenuItem2() {
		// intentionally empty
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public View.OnClickListener getClickListener() {
		return clickListener;
	}
}
