/*
 * A full-screen thumbnail picker dialog. The constructor builds the window, layout and close
 * button once. The show method applies brightness and a background bitmap, then fills the grid
 * from the list given to the constructor. Through onPairClicked, a tap on either half of a
 * thumbnail pair reports that page's 1-based index to the navigator, releases the grid and closes
 * the dialog.
 */
package melnevex.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.List;

import melnevex.lib.R;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.ui.bookmark.PageIndexListener;
import melnevex.lib.ui.bookmark.ViewPairListener;
import melnevex.lib.ui.custom.ThumbnailGridView;
import melnevex.lib.ui.custom.ThumbnailPairView;

public class ThumbnailDialog implements ViewPairListener {
	private Context context;
	private Dialog dialog;
	private ImageView closeButton;
	private ThumbnailGridView thumbnailGrid;
	Drawable backgroundDrawable;

	private int pageCount;
	private int selectedPosition;
	private PageIndexListener navigator;
	
	private List<ThumbnailInfo> thumbnails;

	/**
	 * The Dialog and its views are created only here, so repeated show calls on one instance reuse
	 * them.
	 */
	public ThumbnailDialog(Context ctx, PageIndexListener navigator, List<ThumbnailInfo> thumbnails) {
		this.thumbnails = thumbnails;
		this.navigator = navigator;
		this.context = ctx;

		// create a new dialog object
		this.dialog = new Dialog(this.context, R.style.thumbnail);

		// set dialog window attributes
		this.dialog.getWindow().getAttributes().windowAnimations = R.style.thumbnailAnimation;
		this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// dialog window content view
		this.dialog.setContentView(R.layout.asg_thumbnail_dialog);

		thumbnailGrid = (ThumbnailGridView) this.dialog.findViewById(R.id.AsgThumbnailView);

		closeButton = (ImageView) this.dialog.findViewById(R.id.AsgCancel);
		// Closing with this button never notifies the navigator.
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		
	}

	/**
	 * brightness uses the 0–255 system scale and overrides this window only when the device is in
	 * manual brightness mode.
	 */
	public void show(int selectedPosition, int pageCount, Bitmap background, int brightness) {
		int brightnessMode = 0;
		try {
			brightnessMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		
		// A missing setting leaves brightnessMode at 0, the value of
		// SCREEN_BRIGHTNESS_MODE_MANUAL, so the override is still applied.
		if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// Maps the value onto the window's 0–1 range: 128 becomes about 0.502, and 255 becomes
			// 1.0.
			lp.screenBrightness = brightness / 255f;
			dialog.getWindow().setAttributes(lp);
		}
		
		// Each show wraps the new bitmap and replaces the previous window background.
		backgroundDrawable = new BitmapDrawable(context.getResources(), background);
		dialog.getWindow().setBackgroundDrawable(backgroundDrawable);

		this.selectedPosition = selectedPosition;
		this.pageCount = pageCount;

		thumbnailGrid.setPairListener(this);
		thumbnailGrid.setThumbnails(thumbnails);
		thumbnailGrid.setSelection(this.selectedPosition);
	}

	public Dialog getDialog() {
		return this.dialog;
	}

	/**
	 * v is the tapped child and view is the ThumbnailPairView that holds it; taps on any other
	 * child are ignored. An empty half has a null thumbnail, which leaves position at 0, so the
	 * navigator receives 1.
	 */
	@Override
	public void onPairClicked(View v, View view) {
		int position = 0;
		if (v.getId() == R.id.thumbnailLeft) {
			ThumbnailInfo ti = ((ThumbnailPairView) view).getLeftThumbnail();
			if (ti != null)
				position = ti.getSourcePageIndex();
		} else if (v.getId() == R.id.thumbnailRight) {
			ThumbnailInfo ti = ((ThumbnailPairView) view).getRightThumbnail();
			if (ti != null)
				position = ti.getSourcePageIndex();
		} else {
			return;
		}
		
		Intent i = new Intent();
		i.putExtra("position", position+1);

		// Source indices are 0-based and the navigator gets them 1-based, so index 4 is reported
		// as 5.
		this.navigator.onIndexSelected(position + 1);
		this.thumbnailGrid.release();

		this.dialog.dismiss();
	}
}
