package melnevex.lib.ui.custom;

import android.content.Context;

import java.util.List;

import melnevex.lib.data.PageInfo;

/**
 * The reader's page order: the pages as loaded, or reversed when the issue reads right to
 * left (inverted). Adapter indices are portrait page positions; a landscape spread i holds the
 * adapter pages 2i - 1 (left) and 2i (right).
 */
public class PageAdapter {

	private Context context;
	private List<PageInfo> pages;
	private boolean inverted;

	public PageAdapter(Context context, List<PageInfo> pages) {
		this.context = context;
		this.pages = pages;
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	public boolean isInverted() {
		return inverted;
	}

	/** The page at an adapter index, or null outside the pages. */
	public PageInfo pageAt(int index) {
		if (index < 0 || index >= pages.size()) {
			return null;
		}
		return pages.get(inverted ? pages.size() - 1 - index : index);
	}

	/** The adapter index of a page, or -1 when it is not one of the pages. */
	public int indexOf(PageInfo page) {
		int i = pages.indexOf(page);
		if (i < 0) {
			return -1;
		}
		return inverted ? pages.size() - 1 - i : i;
	}

	/**
	 * Converts a pager position saved in the other orientation: a landscape spread becomes its
	 * left page (spread 0, which has none, its right page), a portrait page becomes its spread.
	 */
	public int convertIndex(int position, boolean fromLandscape) {
		if (fromLandscape) {
			return Math.max(0, position * 2 - 1);
		}
		return position % 2 + position / 2;
	}
}
