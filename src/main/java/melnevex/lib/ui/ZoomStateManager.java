/*
 * Holds the zoom gesture state in one shared instance. Setting UnLockZoom schedules a switch to
 * Zoom 400 ms later, and setting Idle cancels that pending switch.
 */
package melnevex.lib.ui;

import android.os.Handler;

public class ZoomStateManager {

	public enum ZoomState
	{
		Idle,
		Zoom,
		Fling,
		UnLockZoom,
	}
	
	private static final ZoomStateManager Instance = new ZoomStateManager();
	private ZoomState state = ZoomState.Idle;
	
	private Handler handler = new Handler();
	private Runnable unlockRunnable = new Runnable() {
		
		@Override
		public void run() {
			state = ZoomState.Zoom;
		}
	};
	
	private ZoomStateManager() {
		
	}
	
	public static ZoomStateManager getInstance()
	{
		return Instance;
	}
	
	/**
	 * Only Idle and UnLockZoom cancel a pending switch, so a switch scheduled before Fling is set
	 * still changes the state to Zoom when it fires.
	 */
	public void setState(ZoomState newState)
	{
		if ( newState == ZoomState.Idle )
		{
			handler.removeCallbacks(unlockRunnable);
		}
		else if ( newState == ZoomState.UnLockZoom )
		{
			handler.removeCallbacks(unlockRunnable);
			handler.postDelayed(unlockRunnable, 400);
		}
		
		this.state = newState;
	}
	
	public boolean isZooming()
	{
		if (state == ZoomState.Zoom)
			return true;
		else
			return false;
	}
	
	public boolean isUnlocking()
	{
		if (state == ZoomState.UnLockZoom)
			return true;
		
		return false;
	}
}
