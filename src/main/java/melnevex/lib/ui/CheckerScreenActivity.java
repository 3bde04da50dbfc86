/*
 * Measures the usable screen area, first in portrait and then in landscape, and stores both in
 * AppConfig. The first onCreate locks portrait, waits a second, records the container's width and
 * height, then requests landscape. A later onCreate, once firstPassDone is set, waits again and
 * records the landscape size. It then saves through FileUtils.saveScreenConfig and finishes with
 * RESULT_OK or RESULT_CANCELED depending on whether the save succeeded.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;

public class CheckerScreenActivity extends Activity  {

	private LinearLayout container;
	private ProgressDialog progressDialog;
	
	/**
	 * Static, so the pass flags carry over to a new instance of the activity.
	 */
	static private boolean firstPassDone = false,secondPassDone = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// The container fills a full-screen window with no title bar, so its size is the usable
		// screen area.
		container =  new LinearLayout(this);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		View v = new View(this);
		container.addView(v);
		setContentView(container);
        setTheme(android.R.style.Theme_Holo);
		progressDialog = ProgressDialog.show(this, "Please wait Optimizing", "Optimizing");
		Handler h = new Handler();
		if(!firstPassDone) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			// The one-second delay lets layout run first; read before layout, getWidth and
			// getHeight return 0.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppConfig.bookListMode = container.getWidth();
					AppConfig.bookListSort = container.getHeight();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
					firstPassDone = true;
				}
			}, 1000);
		}
		else if(!secondPassDone) {
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppConfig.zoomLevel = container.getWidth();
					AppConfig.fontSizeIndex = container.getHeight();
					secondPassDone = true;
					if(FileUtils.saveScreenConfig())
						setResult(RESULT_OK);
					else
						setResult(RESULT_CANCELED);
					finish();
				}
			}, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here avoids leaking the dialog's window when the activity is destroyed.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Back is ignored so the measurement cannot be cut short.
	 */
	@Override
	public void onBackPressed() {
	}
}
