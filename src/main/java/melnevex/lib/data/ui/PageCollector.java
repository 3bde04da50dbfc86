/*
 * Tracks which pages the reader has entered, for single pages through collect and for left/right
 * pairs through collectLand. When the shown page changes, it reports the page being left to the
 * ScrollListener with onScrollTo and each page entered with onScrollBy. It also records each
 * entered source page index in a set, and size returns how many distinct indexes were recorded.
 * Calls for the page already held are ignored. Indexes are recorded even before setTrackerListener
 * is called, but no listener calls are made until then.
 */
package melnevex.lib.data.ui;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import melnevex.lib.data.PageInfo;
import melnevex.lib.ui.bookmark.ScrollListener;

public class PageCollector {
	private int mPageCounter = 0;
	private PageInfo mOldPageInfo, mOldPageInfoL, mOldPageInfoR;
	/**
	 * A set, so revisiting a page does not raise size().
	 */
	private  Set<Integer> listReadPage = new HashSet<Integer>();
	private ScrollListener mTracker;

	public PageCollector() {
	}

	private void setOnPageExit(PageInfo mOldPageInfo2) {

		// Reports the held page, the one being left; the argument only appears in the log.
		if (mOldPageInfo!=null) {
			Log.d("exit","mOldPageInfo "+mOldPageInfo2);
			if (mTracker!=null) {
				mTracker.onScrollTo(mOldPageInfo.getSourcePageIndex());
				Log.d("exit", "onPageExitIndex "+mOldPageInfo.getSourcePageIndex());
				Log.d("exit", "onPageExit");
				
			}
		}
	}
	
	public void setOnPageExitLand(PageInfo mOldPageInfo2,PageInfo mOldPageInfo3)
	{
		// Neither parameter is read. The exits reported are the held left and right pages, each
		// only if present.
		if (mTracker!=null)
		{
			if (mOldPageInfoL!=null)
			{
				mTracker.onScrollTo(mOldPageInfoL.getSourcePageIndex());
				Log.d("exit", "onPageExitIndexL "+mOldPageInfoL.getSourcePageIndex());

			}
			if (mOldPageInfoR!=null)
			{
				mTracker.onScrollTo(mOldPageInfoR.getSourcePageIndex());
				Log.d("exit", "onPageExitIndexR "+mOldPageInfoR.getSourcePageIndex());

			}
		}
	}

	public void setTrackerListener(ScrollListener trackerListener) {
		mTracker = trackerListener;
	}

	public void collect(PageInfo mOldPageInfo2) {

		// A null page is ignored and the held page stays unchanged.
		if (mOldPageInfo2!=null) {

			int newPageIndex = mOldPageInfo2.getSourcePageIndex();
			boolean isUINull = mOldPageInfo != null;
			if (isUINull) {
				// Example: after collect on a page with index 3, a second call for index 3 returns
				// here with no calls. A call for index 5 then reports onScrollTo(3) and
				// onScrollBy(5), and size() becomes 2.
				boolean isSamePageIndex = mOldPageInfo2.getSourcePageIndex() == mOldPageInfo.getSourcePageIndex();
				if (isSamePageIndex) {
					return;
				} else {
					setOnPageExit(mOldPageInfo2);
				}
			}

			mOldPageInfo = mOldPageInfo2;
			Log.d("enter", "mOldPageInfo "+mOldPageInfo.getSourcePageIndex());
			if (mTracker != null) {
	
				Log.d("enter", "onpageEnter");
			}
			tagSoucePageindex(mOldPageInfo2);
		}
	}
	
	public void collectLand(PageInfo mOldPageInfo2,PageInfo mOldPageInfo3)
	{
		boolean isPageLeftNull=mOldPageInfo2==null;
		boolean isPageRightNull=mOldPageInfo3==null;
		boolean isPageLeftRightEmpty=isPageLeftNull&&isPageRightNull;
		// A pair with both sides null is ignored entirely.
		if (!isPageLeftRightEmpty)
		{
			boolean isUILeftNull=mOldPageInfoL!=null;
			boolean isUIRightNull=mOldPageInfoR!=null;
			boolean isUILeftRightEmpty=isUILeftNull || isUIRightNull;		
			if (isUILeftRightEmpty) {
				// compare the left page when both sides have one, otherwise the right page
				boolean isSamePageIndex = isUILeftNull && !isPageLeftNull ?
						mOldPageInfo2.getSourcePageIndex() 
						 == mOldPageInfoL.getSourcePageIndex() 
						 : 
						isUIRightNull && !isPageRightNull?mOldPageInfo3.getSourcePageIndex()==mOldPageInfoR.getSourcePageIndex()
						:false;
				// Example: with 4/5 held, a new pair 4/null matches on the left side. The call
				// returns and the held right page 5 is kept.
				if (isSamePageIndex) {
					return;
				} else {
					setOnPageExitLand(mOldPageInfo2,mOldPageInfo3);
				}
			}
	
			// Both sides are replaced, even with null, so a one-sided pair clears the other side.
			mOldPageInfoL = mOldPageInfo2;
			mOldPageInfoR=mOldPageInfo3;
			if (mOldPageInfo2!=null)
			{
				Log.d("enter", "onpageEnter Left");
				Log.d("enter", "mOldPageInfoL "+mOldPageInfoL);
	
				
			}
			if (mOldPageInfo3!=null)
			{
				
				Log.d("enter", "onpageEnter Right");
				Log.d("enter", "mOldPageInfoR "+mOldPageInfoR);
			}
			// Each non-null side is reported and recorded separately; a null side is skipped.
			tagSoucePageindex(mOldPageInfo2);
			tagSoucePageindex(mOldPageInfo3);
		}
	}

	private void tagSoucePageindex(PageInfo oldPageInfo) {
		
		if (oldPageInfo!=null)
		{
			int oldPageIndex = oldPageInfo.getSourcePageIndex();
			if (mTracker!=null)
			{
				mTracker.onScrollBy(oldPageInfo.getSourcePageIndex());
				Log.d("enter", "onPageEnter "+oldPageInfo.getSourcePageIndex());
				
			}
			listReadPage.add(oldPageIndex);
		}
	}
	
	public int size()
	{
		return listReadPage.size();	
	}

}
