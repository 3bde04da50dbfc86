/*
 * Indexes an EPUB's bookmarks three ways: _listAll keeps all of them in order, _mapChapter groups
 * them by chapter, and _mapPage maps page index to bookmark for what is on screen. initBookmark()
 * loads the first two from a JSON array. initDisplayBookmark() or updateDisplayBookmark() then
 * fills _mapPage, swapping in rescaled copies of bookmarks saved at another page count, and
 * getCurrentBookmarkPage() looks pages up. BookMarkEpubInfo does not override equals(), so objects
 * are found by identity and each view must hold the same object.
 */
package melnevex.lib.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpubBookmarkStore  {
	private List<BookMarkEpubInfo> _listAll = new ArrayList<BookMarkEpubInfo>();
	private Map<Integer,List<BookMarkEpubInfo>> _mapChapter = new HashMap<Integer, List<BookMarkEpubInfo>>();
	/**
	 * Keyed by getIndex(). When two bookmarks share an index, only the later one stays here.
	 */
	private Map<Integer,BookMarkEpubInfo> _mapPage = new HashMap<Integer, BookMarkEpubInfo>();	
	List<BookMarkEpubInfo>listBookmark;
	/**
	 * Page count of the last added bookmark, or 0 once a chapter with no bookmarks is displayed;
	 * null before either happens.
	 */
	private Integer mCurrentBookmarkPagecount;
	public EpubBookmarkStore() {
	}
	
	public void clear(){
		_listAll.clear();
		_mapChapter.clear();
		_mapPage.clear();
	}
	
	public boolean removeBookmark(BookMarkEpubInfo info){
		// Only a bookmark currently in _mapPage can be removed, found by info's index. The object
		// stored there, not info, is then taken out of the other views.
		BookMarkEpubInfo v = _mapPage.remove(info.getIndex());
		
		if(v != null){
			_listAll.remove(v);
			List<BookMarkEpubInfo> list = _mapChapter.get(v.getChapter());
			if(list != null){
				list.remove(v);
			}
			return true;
		}else{
			return false;
		}
		
	}
	
	private void setPagecount(BookMarkEpubInfo info){
		mCurrentBookmarkPagecount = info.getRememberPageCount();		
	}
	
	public void addBookmark(BookMarkEpubInfo bookmark){
		int chapter = bookmark.getChapter();
		_listAll.add(bookmark);
		List<BookMarkEpubInfo> list = _mapChapter.get(bookmark.getChapter());
		if(list == null){
			list = new ArrayList<BookMarkEpubInfo>();
			_mapChapter.put(chapter, list);
		}		
		list.add(bookmark);
		// An older bookmark with the same index drops out of _mapPage but stays in _listAll and in
		// its chapter list.
		_mapPage.put(bookmark.getIndex(), bookmark);	
		setPagecount(bookmark);
	}

	/**
	 * Rebuilds _mapPage for one chapter. Bookmarks with a matching title and a different page
	 * count are rescaled to currentPagecount. The new objects replace the originals in _mapPage,
	 * the chapter list and _listAll.
	 */
	public void initDisplayBookmark(int chapter, int currentPagecount, String titleChapter,int fontsize){
		listBookmark = _mapChapter.get(chapter);
		// Cleared first, so only this chapter's pages remain after the call.
		_mapPage.clear();

		if(listBookmark == null) {
			mCurrentBookmarkPagecount = 0;
		} else {
			for(BookMarkEpubInfo info : listBookmark) {
				// titleChapter must be non-null; a bookmark whose title is null simply fails the
				// match.
				if(titleChapter.equalsIgnoreCase(info.getTitleChapter())){
					if(info.getRememberPageCount() != currentPagecount){
						// The copy carries fontsize, the new page count and a fresh date. It takes
						// the old object's place in both lists, so later lookups and
						// removeBookmark() see a single object.
						BookMarkEpubInfo old = info;
						info = new BookMarkEpubInfo(info.getChapter(), info
								.getCurrentIndexPage(currentPagecount),
								fontsize, currentPagecount,
								info.getTitleChapter());
						// set() is not a structural change to an ArrayList, so replacing during
						// the for-each does not throw ConcurrentModificationException.
						replaceBookmark(listBookmark, old, info);
						replaceBookmark(_listAll, old, info);
					}
				}
				Log.i("EpubStore mappage", info.toString());
				// Bookmarks with another title go into _mapPage unchanged.
				_mapPage.put(info.getIndex(), info);
			}
		}
	}

	/**
	 * Rescales matching bookmarks inside _listAll. Only those are put in _mapPage, and _mapChapter
	 * gets the rescaled objects too. With an empty list, _mapPage is left untouched.
	 */
	public void updateDisplayBookmark(int chapter, int currentPagecount,
			String titleChapter, int fontsize) {
		listBookmark = _mapChapter.get(chapter);
		List<BookMarkEpubInfo> list = _listAll;
		// A fresh list is built rather than edited in place, so references obtained earlier from
		// getListALL() keep the old list.
		_listAll = new ArrayList<BookMarkEpubInfo>();
		// With no bookmarks at all, _mapPage keeps its previous contents.
		if (!list.isEmpty()) {
			_listAll.clear();
			_mapPage.clear();
			for (BookMarkEpubInfo info : list) {
				if (titleChapter.equalsIgnoreCase(info.getTitleChapter())) {
					if (info.getRememberPageCount() != currentPagecount) {
						BookMarkEpubInfo old = info;
						info = new BookMarkEpubInfo(info.getChapter(), info
								.getCurrentIndexPage(currentPagecount),
								fontsize, currentPagecount,
								info.getTitleChapter());
						replaceBookmark(_mapChapter.get(old.getChapter()), old, info);
					}
					// Only matching titles are mapped, taken from any chapter with that title,
					// because the loop does not look at the chapter argument.
					_mapPage.put(info.getIndex(), info);
				}
				Log.i("EpubStore listBookmark", info.toString());
				_listAll.add(info);
			}
		}
	}

	/**
	 * Swaps old for copy at its position, found by identity. It does nothing when the list is null
	 * or does not contain old.
	 */
	private static void replaceBookmark(List<BookMarkEpubInfo> list, BookMarkEpubInfo old, BookMarkEpubInfo copy) {
		if (list == null) {
			return;
		}
		int pos = list.indexOf(old);
		if (pos >= 0) {
			list.set(pos, copy);
		}
	}

	public BookMarkEpubInfo getCurrentBookmarkPage(int index) {
		Log.i("EpubStore getCurrentBookmarkPage", "index :" + index  + "     _mapPage.get(index)" + _mapPage.get(index)); 
		return _mapPage.get(index);
	}
	
	public void initBookmark(String listExtra){
		// Resets all three views; _mapPage stays empty until a display method runs.
		_listAll.clear();
		_mapChapter.clear();
		_mapPage.clear();
		
		try {
			JSONArray array = new JSONArray(listExtra);
			int size = array.length();
			for(int i=0; i<size; i++){
				JSONObject object = array.getJSONObject(i);
				// A bad field inside one object is absorbed by the BookMarkEpubInfo constructor. A
				// bad array or element throws here instead, which ends the loop and keeps the
				// bookmarks read so far.
				BookMarkEpubInfo info = new BookMarkEpubInfo(object);
				
				List<BookMarkEpubInfo> list = _mapChapter.get(info.getChapter());
				if(list == null){
					list = new ArrayList<BookMarkEpubInfo>();
					_mapChapter.put(info.getChapter(), list);
				}	
				list.add(info);
				_listAll.add(info);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<BookMarkEpubInfo> getListALL(){
		return _listAll;
	}
	
	
}
