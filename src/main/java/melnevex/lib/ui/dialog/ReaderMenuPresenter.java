/*
 * Builds the reader's theme, brightness and font popups as QuickAction instances anchored to the
 * tapped view. Each list entry is a MenuItem2 whose click runs one control method and then
 * dismisses its popup. The entry that matches the current setting is shown in gray. Each
 * QuickAction receives the listener when it is built, so setListener affects only menus shown
 * after the call.
 */
package melnevex.lib.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import melnevex.lib.ui.bookmark.ActionListener;
import melnevex.lib.ui.bookmark.PageControls;
import melnevex.lib.ui.bookmark.ReaderControls;

public class ReaderMenuPresenter {

	private Context context;
	private ActionListener listener;
	private Activity activity;

	/**
	 * These are the mode arguments passed to the QuickAction constructor: 0 for theme, 1 for
	 * brightness, 2 for font.
	 */
	private static int MODE_THEME = 0;
	private static int MODE_BRIGHTNESS = 1;
	private static int MODE_FONT = 2;

	public ReaderMenuPresenter(Activity activity) {
		this.activity = activity;
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public void showThemeMenu(View view, final PageControls pc, int type) {
		context = view.getContext();
		final QuickAction quickAction = new QuickAction(view, MODE_THEME, listener);

		MenuItem2 item1 = new MenuItem2();
		MenuItem2 item2 = new MenuItem2();
		MenuItem2 item3 = new MenuItem2();
		item1.setLabel("Normal");
		item2.setLabel("Sepia");
		item3.setLabel("Night");

		item1.setTextColor(Color.BLACK);
		item2.setTextColor(Color.BLACK);
		item3.setTextColor(Color.BLACK);

		// Normal calls pc.onLoad, Sepia calls pc.onUnload and Night calls pc.onReset, and each
		// then dismisses the popup.
		item1.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pc.onLoad();
				quickAction.dismiss();
			}
		});

		item2.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pc.onUnload();
				quickAction.dismiss();
			}
		});

		item3.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pc.onReset();
				quickAction.dismiss();
			}
		});

		// 0 = normal, 1 = night, 2 = sepia
		if (type == 0) {
			item1.setTextColor(Color.GRAY);
		} else if (type == 1) {
			item3.setTextColor(Color.GRAY);
		} else if (type == 2) {
			item2.setTextColor(Color.GRAY);
		}

		// Entries are added as Normal, Night, Sepia, which matches type codes 0, 1, 2 rather than
		// creation order; any other type leaves all three black.
		quickAction.addAction(item1);
		quickAction.addAction(item3);
		quickAction.addAction(item2);
		quickAction.showAt();
	}

	/**
	 * Unlike the other two menus, this one adds no entries; initBrightness sets up the popup
	 * content before it is shown.
	 */
	public void showBrightnessMenu(View view) {
		context = view.getContext();
		final QuickAction quickAction = new QuickAction(view, MODE_BRIGHTNESS, listener);
		quickAction.initBrightness();
		quickAction.showAt();
	}
	
	/**
	 * fontName must not be null. The match is case-insensitive, and a name matching neither
	 * sans-serif nor serif leaves all entries black.
	 */
	public void showFontMenu(View view, final ReaderControls rc, int fontSize, String fontName) {
		context = view.getContext();
		final QuickAction quickAction = new QuickAction(view, MODE_FONT, listener);
		quickAction.setFontSize(fontSize);
		quickAction.initFontSizeGroup();
		
		MenuItem2 item1 = new MenuItem2();
		MenuItem2 item2 = new MenuItem2();
		MenuItem2 item3 = new MenuItem2();
		item1.setLabel("Sans-Serif");
		item2.setLabel("Serif");
		item3.setLabel("Monospace");

		item1.setTextColor(Color.BLACK);
		item2.setTextColor(Color.BLACK);
		item3.setTextColor(Color.BLACK);

		// Sans-Serif calls rc.onShow, Serif calls rc.onClear and Monospace calls rc.onHide, and
		// each then dismisses the popup.
		item1.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rc.onShow();
				quickAction.dismiss();
			}
		});

		item2.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rc.onClear();
				quickAction.dismiss();
			}
		});

		item3.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rc.onHide();
				quickAction.dismiss();
			}
		});

		if (fontName.equalsIgnoreCase("sans-serif")) {
			item1.setTextColor(Color.GRAY);
		} else if (fontName.equalsIgnoreCase("serif")) {
			item2.setTextColor(Color.GRAY);
		}

		quickAction.addAction(item1);
		quickAction.addAction(item2);
		quickAction.addAction(item3);
		quickAction.showAt();
	}

}
