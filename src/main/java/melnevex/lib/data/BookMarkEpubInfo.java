/*
 * Holds one EPUB bookmark: chapter, page index, font size, chapter title, the page count the
 * chapter had when the bookmark was made, and a modified date. It converts to and from a
 * JSONObject under the key constants below. getCurrentIndexPage() maps the saved page onto a new
 * page count after the text reflows.
 */
package melnevex.lib.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import melnevex.lib.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BookMarkEpubInfo {
	private static final String CHAPTER = "Chapter";
	private static final String INDEX = "Index";
	private static final String TITLECHAPTER = "titleChapter";
	private static final String FONTSIZE = "Fonsize";
	private static final String MODIFIEDATE = "MODIFIEDDATE";
	private static final String PAGECOUNT = "PageCount";
	private static final String PROPORTION = "Proportion";
	private int _chapter;
	private int _index;
	private int _fontSize;
	private String _titleChapter;
	private String _modifiedDate;
	private int _pageCount;

	@Override
	public String toString() {
		return "BookMarkEpubInfo [_chapter=" + _chapter + ", _index=" + _index
				+ ", _fontSize=" + _fontSize + ", _titleChapter="
				+ _titleChapter + ", _modifiedDate=" + _modifiedDate
				+ ", _pageCount=" + _pageCount + "]";
	}

	public BookMarkEpubInfo(int chapter, int index, int fontSize,
			int currentPagecount, String titleChapter) {
		_chapter = chapter;
		_index = index;
		_pageCount = currentPagecount; // current pagecount

		_fontSize = fontSize;
		_titleChapter = titleChapter;
		// Only this constructor stamps the date; the JSON constructor keeps the stored one.
		saveDate();
	}

	public JSONObject parseToJson() {
		JSONObject object = new JSONObject();
		try {
			object.put(CHAPTER, _chapter);
			object.put(INDEX, _index);
			object.put(FONTSIZE, _fontSize);
			object.put(TITLECHAPTER, _titleChapter);
			object.put(MODIFIEDATE, _modifiedDate);
			object.put(PAGECOUNT, _pageCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * A missing key or wrong type stops reading at that field. The exception is printed, fields
	 * read so far keep their values, and the rest stay 0 or null.
	 */
	public BookMarkEpubInfo(JSONObject object) {
		try {
			_chapter = object.getInt(CHAPTER);
			_index = object.getInt(INDEX);
			_fontSize = object.getInt(FONTSIZE);
			_titleChapter = object.getString(TITLECHAPTER);
			_modifiedDate = object.getString(MODIFIEDATE);
			_pageCount = object.getInt(PAGECOUNT);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void saveDate() {
		Date date = new Date(System.currentTimeMillis());
		// The month is written as a full name in the default locale, so the text varies with the
		// device language.
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy");
		_modifiedDate = formatter.format(date);
	};

	public String getModifiedDate() {
		return _modifiedDate;
	}

	public int getChapter() {
		return _chapter;
	}

	public int getIndex() {
		return _index;
	}

	/**
	 * Returns the stored index minus one.
	 */
	public int getSourceIndex() {
		return _index - 1;
	}

	public String getTitleChapter() {
		return _titleChapter;
	}

	public int getRememberPageCount() {
		return _pageCount;
	}

	public int getFontSize() {
		return _fontSize;
	}

	/**
	 * With an unchanged page count, the answer is the stored index minus one. Otherwise the stored
	 * position is scaled to the new count through MiscUtils.ratio, and a result of 0 is raised to
	 * 1.
	 */
	public int getCurrentIndexPage(int currentPagecount) {
		if (_pageCount == currentPagecount) {
			return _index - 1;
		}
		// rescale the stored page to the current page count
		float CurentPageRatio = MiscUtils.ratio(_index, _pageCount);
		int currentPage = MiscUtils.ratio(CurentPageRatio, currentPagecount);

		if (currentPage == 0)
			currentPage = 1;
		return currentPage;
	}

}
