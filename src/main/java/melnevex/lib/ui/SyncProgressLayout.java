/*
 * Abstract base layout that shows a sync panel with a progress bar and a status message, for
 * subclasses to drive. The visibility and message helpers post their work to the UI thread, so
 * subclasses can call them from background work. The context must be an Activity, because
 * setMessageText casts it to one and the constructor already calls it.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melnevex.lib.R;
import melnevex.lib.download.ApiHolder;
import melnevex.lib.ui.bookmark.IssueGridListener;

public abstract class SyncProgressLayout extends RelativeLayout {

	private TextView messageView;
	/**
	 * Static, so a single flag is shared by all instances.
	 */
	protected static boolean syncRunning;
	private int index;
	protected String syncMessage;
	private ProgressBar progressBar;
	protected IssueGridListener dataSource;
	public static boolean enabled = false;
	public static int progressStyle = 2;
	private RelativeLayout progressPanel;

	public SyncProgressLayout(Context context, ApiHolder apiHolder, int index) {
		super(context);
		this.index = index;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.sync_progress_layout, this, true);
		progressPanel = (RelativeLayout)findViewById(R.id.progressPanel);
		progressBar = (ProgressBar) progressPanel.findViewById(R.id.syncProgressBar);
		messageView = (TextView) progressPanel.findViewById(R.id.syncMessageText);
		setMessageText("Sync data, Please wait....", true);
	}

	protected void setPanelVisible(final boolean visible) {
		progressPanel.post(new Runnable() {
			@Override
			public void run() {
				// INVISIBLE hides the panel but keeps its space in the layout.
				progressPanel.setVisibility(visible ? View.VISIBLE :View. INVISIBLE);
			}
		});
	}

	protected void updateProgress(int progress,int totals) {
		// The maximum is set before the progress so the value is not clamped to an old maximum.
		// With max 100, setting 300 first would store 100 before the new max of 500 applied.
		progressBar.setMax(totals);
		progressBar.setProgress(progress);
	}

	protected void showMessage(String mesage) {
		setMessageText(mesage, false);
	}

	protected void setMessageText(final String text, boolean toast) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
					messageView.setText(text);
			}
		});
	}

}
