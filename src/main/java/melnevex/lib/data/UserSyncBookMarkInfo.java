/*
 * Holds one synced reading bookmark for an issue. It is either created on the device with the
 * current time as its sync date or rebuilt from a server JSON record. The JSON constructor reads
 * every field with opt methods, so absent keys give defaults instead of exceptions, and it parses
 * SyncLastDate with the same yyyy/MM/dd HH:mm:ss pattern the local constructor uses. The present
 * index and the edit flag are never read from JSON; only constructors and setters here set them.
 */
package melnevex.lib.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class UserSyncBookMarkInfo {
	private static final String SyncLastDate = "SyncLastDate";
	private static final String AmountPage = "AmountPage";
	private static final String ChapterIndex = "ChapterIndex";
	private static final String PageIndex = "PageIndex";
	private static final String BookMarkId = "BookMarkId";
	private static final String Type = "Type";
	private static final String IssueCode = "IssueCode";
	private static final String LastPageIndex = "LastPageIndex";
	private static final String __type = "__type";
	private static final String Savename = "Savename";
 
	private String _type;
	private String _issuecode = "";
	private String _typeitem;
	/**
	 * The -1 survives only with the local constructor. The JSON constructor overwrites it with
	 * optInt, which gives 0 when BookMarkId is missing.
	 */
	private int _bookmarkid = -1;
	private int _pageindex;
	private int _presentIndex;
	public int getPresentIndex() {
		return _presentIndex;
	}

	public void setPresentIndex(int _presentIndex) {
		this._presentIndex = _presentIndex;
	}

	private int _amountpage;
	private int _lastpageindex;
	private int _chapterindex ;
	private Date _synclastdate;
	private String _savename = "";
 
	
	public UserSyncBookMarkInfo(String issuecode, int index, int presentindex, String savename)
	{
		_issuecode = issuecode;
		_pageindex = index;
		_presentIndex = presentindex;
		_savename = savename;

		SimpleDateFormat simpleDateFormat1= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date newDate = new Date(System.currentTimeMillis());
		try {
			// Formatting and then parsing again drops the milliseconds, so the stored time is the
			// current second in the device's default time zone.
			_synclastdate = simpleDateFormat1.parse(simpleDateFormat1.format(newDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public UserSyncBookMarkInfo(JSONObject jsonObj)
	{
		// __type and Type are separate keys, stored in _type and _typeitem respectively.
		_type = jsonObj.optString(__type);
		_issuecode = jsonObj.optString(IssueCode);
		_typeitem = jsonObj.optString(Type);
		_bookmarkid = jsonObj.optInt(BookMarkId);
		_pageindex = jsonObj.optInt(PageIndex);
		_chapterindex = jsonObj.optInt(ChapterIndex);
		_amountpage = jsonObj.optInt(AmountPage);
		String sysnLastDate = jsonObj.optString(SyncLastDate);
		
		SimpleDateFormat simpleDateFormat1= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			// Parses in the default time zone. A missing or malformed SyncLastDate prints the
			// stack trace and leaves the date null.
			_synclastdate = simpleDateFormat1.parse(sysnLastDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		_lastpageindex = jsonObj.optInt(LastPageIndex);
		_savename = jsonObj.optString(Savename);
			
	}
	
	public String getType()
	{
		return _type;
	}
	public String getResultIssuecode()
	{
		return _issuecode;
	}
	public void setResultIssuecode(String v){
		this._issuecode = v;
	}
	public String getTypeitem()
	{
		return _typeitem;
	}
	public int getBookmarkid()
	{
		return _bookmarkid;
	}
	public int getPageindex() {
		return _pageindex;
	}

	public void setPageindex(int pageindex) {
		this._pageindex = pageindex;
	}

	public int getChapterindex() {
		return _chapterindex;
	}

	public void setChapterindex(int chapterindex) {
		this._chapterindex = chapterindex;
	}

	public int getAmountpage() {
		return _amountpage;
	}

	public void setAmountpage(int amountpage) {
		this._amountpage = amountpage;
	}

	public Date getSynclastdate() {
		return _synclastdate;
	}

	public int getLastpageindex()
	{
		return _lastpageindex;
	}

	public String getSavename() {
		return _savename;
	}

	public void setSavename(String savename) {
		this._savename = savename;
	}
	
	/**
	 * Neither constructor sets this flag, so it starts false until setIsedit is called.
	 */
	private boolean isEdit;
	public boolean isEdit(){
		return isEdit;
	}
	public void setIsedit(boolean val){
		isEdit = val;
	}
	
}
