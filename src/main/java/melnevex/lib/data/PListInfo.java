package melnevex.lib.data;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The plist. Its root dict holds "Pages", an array of page dicts in source page order (the
 * array position is the source page index), and optionally "TableOfContentPageName", the PageName
 * of the contents page.
 */
public class PListInfo {

	private static final String PAGES = "Pages";
	private static final String TABLE_OF_CONTENT = "TableOfContentPageName";

	/** Returned by getSorcePageIndexFromPageName when no page has that name. */
	public static final int PAGE_NOT_FOUND = -99;

	private List<PageFullInfo> _pages = new ArrayList<PageFullInfo>();
	private String _tableOfContentPageName;

	public PListInfo(Dict root) {
		Array pages = root.getConfigurationArray(PAGES);
		if (pages != null) {
			for (PListObject page : pages) {
				_pages.add(new PageFullInfo((Dict) page));
			}
		}
		com.longevitysoft.android.xml.plist.domain.String toc = root.getConfiguration(TABLE_OF_CONTENT);
		_tableOfContentPageName = toc != null ? toc.getValue() : null;
	}

	/**
	 * Null when the plist has no page at that source index.
	 */
	public PageFullInfo getPage(int sourcePageIndex) {
		if (sourcePageIndex < 0 || sourcePageIndex >= _pages.size()) {
			return null;
		}
		return _pages.get(sourcePageIndex);
	}

	public String getTableOfContentPageName() {
		return _tableOfContentPageName;
	}

	public int getSorcePageIndexFromPageName(String pageName) {
		if (pageName != null) {
			for (int i = 0; i < _pages.size(); i++) {
				if (pageName.equals(_pages.get(i).getPageName())) {
					return i;
				}
			}
		}
		return PAGE_NOT_FOUND;
	}
}
