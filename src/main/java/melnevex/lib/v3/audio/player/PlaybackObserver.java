/*
 * Content observer that, on each change notification, asks its activity to rebuild its content;
 * the activity must be a PlaybackActivity or the cast throws.
 */
package melnevex.lib.v3.audio.player;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Handler;

public class PlaybackObserver extends ContentObserver {
	Activity activity;
	

	public PlaybackObserver(Handler handler, Activity activity) {
		super(handler);
		this.activity = activity;
		
	}

	@Override
	public boolean deliverSelfNotifications() {
		return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		((PlaybackActivity) activity).rebuildContent();
	}

	
	
}
