/*
 * A ViewPager whose page views are handed out and given states by a StageViewProvider. The pages
 * list has one slot per page, sized by resetPages, and each slot holds either the live view or
 * null. The adapter fills a slot when ViewPager instantiates it and nulls it when it is destroyed,
 * so the page count never depends on which views exist. On each page change, the outgoing page is
 * set to Standby and cleared, and the incoming one is set to Active. setPageStateManager must be
 * called before resetPages makes the count nonzero, because creating and selecting pages calls the
 * provider.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ui.StageViewProvider.StageState;
import melnevex.lib.ui.custom.PageView;

public class ScrollPager extends ViewPager implements OnItemSelectedListener {

	/**
	 * Inner margins at 10% of the width from each side, set once on the first nonzero size; a
	 * width of 1000 gives 100 and 900.
	 */
	private float leftEdge, rightEdge;
	private List<View> pages;
	private Handler handler;
	private PagerAdapter pagerAdapter;
	private PageView currentPage;
	/**
	 * Position of the page that currently holds Active; -1 until the first selection.
	 */
	private int lastPosition = -1;
	private OnPageChangeListener pageChangeListener;
	private StageViewProvider pageStateManager;
	private GestureDetector gestureDetector;
	private int selectedIndex = 0;
	private List<View> recycledViews;
	private int touchSlop;

	public ScrollPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		pages = new ArrayList<View>();
		handler = new Handler();
		pageChangeListener = new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The old page is moved to Standby under its old position before it is cleared.
				if(currentPage != null){
					pageStateManager.updateView(((View) currentPage), lastPosition, StageState.Standby);
					currentPage.clearPage();
				}
				Log.d("testPage", "LastPosition = " + lastPosition + " current " + position + " child count + " + getChildCount());
				lastPosition = position;
				// The slot may be null if that page has not been instantiated yet; in that case no
				// view is made Active.
				currentPage = (PageView) pages.get(position);
				if (currentPage != null) {
					pageStateManager.updateView(((View) currentPage), position, StageState.Active);
				}

			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		recycledViews = new ArrayList<View>();
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// The pager's own state is not saved, so it does not restore its current item on
		// recreation.
		setSaveEnabled(false);
		pagerAdapter = new PagerAdapter() {
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				Log.d("testPage", "destory " + position);
				container.removeView((View) object);
				// Nulling the slot keeps the list size equal to the page count while marking the
				// view as gone.
				pages.set(position, null);
			}

			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				return createPage(container, position);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself, so an identity comparison is
				// enough.
				return view == object;
			}

			public View createPage(ViewGroup container, int position) {
				View layout = pageStateManager.getView();
				pages.set(position, layout);
				container.addView(layout);
				// If a neighbouring slot already holds a view, this page is being built beside an
				// existing one and stays in Standby. If neither neighbour exists, as for position
				// 0 of a fresh 3-page list, it is the lone live page and is also made Active.
				if ((position - 1 >= 0 ? pages.get(position - 1) != null : false)
						|| (position + 1 <= pages.size() - 1 ? pages.get(position + 1) != null : false)) {
					pageStateManager.updateView(layout, position, StageState.Standby);
				}
				else {
					pageStateManager.updateView(layout, position, StageState.Standby);
					pageStateManager.updateView(layout, position, StageState.Active);
				}
				return layout;
			}
		};
		initGestureDetector();
		this.setLongClickable(false);
		this.setHorizontalFadingEdgeEnabled(false);
		this.setAdapter(pagerAdapter);
		this.setOnPageChangeListener(pageChangeListener);
	}


	private void initGestureDetector() {
		gestureDetector = new GestureDetector(getContext(), new OnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return true;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		});
	}
	/**
	 * The adapter keeps the default item position, so this picks up count changes without
	 * rebuilding pages already shown.
	 */
	public void refreshPages() {
		pagerAdapter.notifyDataSetChanged();
	}

	public void setPageStateManager(StageViewProvider pageStateManager) {
		this.pageStateManager = pageStateManager;
	}

	/**
	 * Views at indices still in range are kept, new slots start as null, and slots past total are
	 * dropped. For example, 3 pages reset to 5 keep the first 3 and add 2 nulls, while 3 pages
	 * reset to 2 keep the first 2.
	 */
	public void resetPages(int total) {
		List<View> previous = new ArrayList<View>(pages);
		pages.clear();
		for (int p = 0; p < total; p++)
			pages.add(p < previous.size() ? previous.get(p) : null);
		this.pagerAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0)
			if (leftEdge == 0) {
				this.leftEdge = (float) (this.getWidth() * .1);
				this.rightEdge = (this.getWidth() - leftEdge);
			}
	}

	public float getLeftEdge() {
		return leftEdge;
	}

	public float getRightEdge() {
		return rightEdge;
	}

	public void prepareRefresh() {
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// / do nothing
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// / do nothing
	}

	/**
	 * Counts every slot, including null slots for pages not currently instantiated.
	 */
	public int getPageCount() {
		return pages.size();
	}

	public int getCurrentPage() {
		return getCurrentItem();
	}

	public void scrollTo(int page) {
		setCurrentItem(page);
	}

	public void scrollTo(int page, boolean animate) {
		setCurrentItem(page, animate);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// paging is suspended while a page is zoomed or being unlocked
		if(ZoomStateManager.getInstance().isZooming() ||
				ZoomStateManager.getInstance().isUnlocking())
			return false;
		else
			try {
				// Any exception from the base handling is treated as not intercepting.
				return super.onInterceptTouchEvent(ev);
			}
			catch (Exception e) {
				return false;
			}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// During a move, ancestors are asked not to take over the gesture; the request is
			// lifted on up or cancel so they can intercept again.
			requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_MOVE:
				requestDisallowInterceptTouchEvent(true);
			break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Sets the scale of every live page back to 1.0 through setScale2, skipping null slots. Each
	 * stored view is cast to PageView.
	 */
	public void restoreAllAlpha() {
		for(View v:pages){
			if(v!=null) {
				PageView page = (PageView) v;
				page.setScale2(1.0F);
			}
		}
	}
}
