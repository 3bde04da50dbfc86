/*
 * A ListView that can be pulled past its top or bottom by a fixed distance, and that sets its
 * scroll position back to zero when scrolling stops at or above the top. It is its own touch and
 * scroll listener. overScrollBy records the latest vertical scroll offset, and
 * onScrollStateChanged reads that value once the list goes idle.
 */
package melnevex.libv3.verticalhorizontallistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class BounceListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener {
	
	private int bounceDistance;
	private Context context;
	private int scrollOffset;



	public BounceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setupBounce();
	}
	
	private void setupBounce(){
		// 100 dp converted to pixels, e.g. a density of 2.0 gives 200 px.
		bounceDistance = (int)(100*context.getResources().getDisplayMetrics().density);
		setOnTouchListener(this);
		setOnScrollListener(this);
	}
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		
	}
	
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Kept so the idle check can tell whether the list was left pulled above its top.
		scrollOffset = scrollY;
		// Allow vertical overscroll up to the bounce distance
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, bounceDistance, isTouchEvent);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every branch returns false, so touch events are never consumed here and reach the list's
		// normal handling.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN)
			return false;
		else if (event.getAction() == MotionEvent.ACTION_CANCEL)
			return false;
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only offsets at or below zero are reset; an offset past the bottom is not changed here.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && (scrollOffset < 0 || scrollOffset == 0))
				setScrollY(0);
	}

}
