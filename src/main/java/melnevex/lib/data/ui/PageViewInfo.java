/*
 * Holds a page View together with its page index, PageViewFactory stage and next-page flag. All
 * four are set once in the constructor and read back through getters, with no setters.
 */
package melnevex.lib.data.ui;

import android.view.View;

import melnevex.lib.ui.PageViewFactory;

public class PageViewInfo {
	private int _pageIndex;
	private boolean _isNext;   
	private View _v;
	private PageViewFactory.PageStage _state;

	public PageViewInfo(View v, int pageIndex, PageViewFactory.PageStage state, boolean isNext) {
		_pageIndex = pageIndex;
		_state = state;
		_isNext = isNext;
		_v = v;
	}

	public int getPageIndex() {
		return _pageIndex;
	}

	public PageViewFactory.PageStage getState() {
		return _state;
	}

	public boolean isNext() {
		return _isNext;
	}

	public View getView() {
		return _v;
	}
	
}
