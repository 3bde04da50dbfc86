/*
 * Holds the store metadata for one magazine or book issue and converts it to and from org.json
 * objects. The JSONObject constructor fills the fields from a server record, and
 * parseMagazineIssueInfoToJson writes a subset back under the same keys; the key constants keep
 * the two sides aligned. A cached copy can instead carry the format list as one bracketed string,
 * which parseStringListSupportToList splits into the same list the JSON constructor fills. The
 * remaining members are getters and setters over the fields.
 */
package melnevex.lib.data;

import android.graphics.Bitmap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;


import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jackson ignores JSON properties that have no matching member when it binds this class; the
 * JSONObject constructor below does not use Jackson and reads its keys directly.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShopMagazineIssueInfo {
	private String _magazineIssueCode;
	private String _magazineName;
	private int _sortIndex = 0;
	/**
	 * Platform code from the record; isIOS treats the value 1 as iOS.
	 */
	private int _platform = 0;
	private String _hashCode;

	private String _issueName;
	private String _headCode;
	private String _author;
	private int _pageCount;
	private String _parentCode;
	private String _coverPath;
	private Date _pricesExpire;

	private String _volume;
	private String _number;
	private boolean _ispurchased;
	private int _revision = 0;
	private double _printPriceList;
	private String _summary;
	private String _publisher;
	private String _printLength;
	private String _category;
	private Date _issueDate;
	private boolean _isFetchedFormcache = false;

	private String _authorLink;
	private String _publisherLink;
	private String _country;
	private String _strListSupportFormat;

	private String _primaryCategoryName;
	private String _secondaryCategoryName;
	private String _primaryCategoryLink;
	private String _secondaryCategoryLink;
	private int _bestSellerPrimaryCateRank;
	private int _bestSellerSecondaryCateRank;
	private int _bestSellerRank;
	private String _melnevexSaleDate;
	private String _pricesListString;

	private String _priceExpireText;
	private String _issueDateText;

	private List<PriceInfo> _prices;
	/**
	 * Starts empty; both the JSON constructor and parseStringListSupportToList append to it
	 * without clearing it, and getListSupportFormat returns this same list rather than a copy.
	 */
	private List<String> _listSupportFormat = new ArrayList<String>();
	private PageInfo[] _pageInfo;
	private Bitmap _bm;
	private String _coverUrl;

	private double _fileSize;
	private double _interactiveSize;
	private int _supportInteractiveImage;
	private int _supportInteractiveVideo;
	private int _supportInteractiveAudio;
	private String _type;
	/**
	 * Starts at 1 rather than 0, and only setParentPackCount changes it.
	 */
	private int _parentPackCount = 1;
	private int _totalIssues;
	private int _remainingIssues;
	private boolean _isComplete;

	/**
	 * Key names shared by the JSON constructor and parseMagazineIssueInfoToJson, so changing one
	 * changes both the key that is read and the key that is written.
	 */
	private static final String SUPPORTFORMAT = "SupportedMediaFormats";
	private static final String PRINTLISTPRICECURRENCY = "PrintListPriceCurrency";
	private static final String ISSAMPLE = "IsSample";
	private static final String HASHCODE = "Hash";
	private static final String HASSINGLECOVER = "HasSingleCoverPage";
	private String _printListPriceCurrency;
	private int _magazineType;
	private String _language;
	private String _isbn;
	private boolean _isSample;
	private boolean _hasSingleCover;
	/**
	 * setMagazineType stores any int and never compares it with these constants.
	 */
	public static final int TYPE_MAGAZINE = 0;
	public static final int TYPE_BOOK = 1;

	public ShopMagazineIssueInfo() {
	}

	/**
	 * Sets only the issue code; every other field keeps its default, such as a null issue date and
	 * an empty format list.
	 */
	public ShopMagazineIssueInfo(String magazineIssueCode) {
		_magazineIssueCode = magazineIssueCode;
	}

	/**
	 * getString, getInt, getBoolean, getDouble and getJSONArray throw JSONException when their key
	 * is missing. That makes MagazineName, Code, IssueName, HeadCode, PageCount, ParentCode,
	 * IssueDate, IsPurchased, PrintListPrice, Publisher, PrintLength, Summary, Category and
	 * SupportedMediaFormats required, while keys read through has or opt are optional.
	 */
	public ShopMagazineIssueInfo(JSONObject jsonObj) throws JSONException {
		_magazineName = jsonObj.getString("MagazineName");
		_magazineIssueCode = jsonObj.getString("Code");
		_issueName = jsonObj.getString("IssueName");
		_headCode = jsonObj.getString("HeadCode");
		_author = jsonObj.optString("Author");
		_pageCount = jsonObj.getInt("PageCount");
		_parentCode = jsonObj.getString("ParentCode");

		if (jsonObj.has("PricesExpire")) {
			jsonObj.getString("PricesExpire");
		}

		String issueDateTemp;
		issueDateTemp = jsonObj.getString("IssueDate");

		// A JSON null comes back from getString as the text "null". It is replaced with a fixed
		// fallback date so that the parse below still produces a date.
		if (issueDateTemp.equals("null"))
			issueDateTemp = "2011/07/01";

		// CoverUrl, CoverPath, Volume and Number are read only when present, so an absent key
		// leaves its field null.
		if (jsonObj.has("CoverUrl"))
			_coverUrl = jsonObj.getString("CoverUrl");

		if (jsonObj.has("CoverPath"))
			_coverPath = jsonObj.getString("CoverPath");

		if (jsonObj.has("Volume"))
			_volume = jsonObj.getString("Volume");

		if (jsonObj.has("Number"))
			_number = jsonObj.getString("Number");

		_ispurchased = jsonObj.getBoolean("IsPurchased");
		_printPriceList = jsonObj.getDouble("PrintListPrice");
		_publisher = jsonObj.getString("Publisher");
		_printLength = jsonObj.getString("PrintLength");
		_summary = jsonObj.getString("Summary");
		_category = jsonObj.getString("Category");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy/MM/dd");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Both formatters use UTC, so a yyyy/MM/dd value is parsed as UTC midnight.
		// parseMagazineIssueInfoToJson formats with the same pattern and zone, so the day comes
		// back unchanged on a device in any time zone.
		simpleDateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			// On a ParseException the stack trace is printed and _issueDate stays null.
			_issueDate = simpleDateFormat1.parse(issueDateTemp);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Without Revision the field keeps its initial 0.
		if (jsonObj.has("Revision")){
			_revision = jsonObj.getInt("Revision");
		}

		// A missing SortIndex or Platform gives 0 through optInt.
		_sortIndex = jsonObj.optInt("SortIndex");
		_platform = jsonObj.optInt("Platform");
		_hashCode = jsonObj.optString(HASHCODE);
		_isSample = jsonObj.optBoolean(ISSAMPLE, false);
		// A record without HasSingleCoverPage counts as having a single cover, while a missing
		// IsSample counts as not a sample.
		_hasSingleCover = jsonObj.optBoolean(HASSINGLECOVER, true);
		// Each element is read with getString and appended in array order.
		JSONArray listSup = jsonObj.getJSONArray(SUPPORTFORMAT);
		for(int i=0; i<listSup.length(); i++)
				_listSupportFormat.add(listSup.getString(i));

		_printListPriceCurrency = jsonObj.optString(PRINTLISTPRICECURRENCY);

	}

	public void setPricesListString(String pricesListString) {
		_pricesListString = pricesListString;
	}

	public String getPricesListString() {
		return _pricesListString;
	}

	public void setStringListSupportFormat(String str) {
		_strListSupportFormat = str;
	}

	public String getStringListSupportFormat() {
		return _strListSupportFormat;
	}

	public List<String> getListSupportFormat() {
		return _listSupportFormat;
	}

	public void parsePriceListToObject() {
		if (_pricesListString == null)
			return;
	}

	/**
	 * Turns the text from setStringListSupportFormat into list entries: "[1,3]" loses its
	 * brackets, is split on commas, and appends "1" and "3". Entries are not trimmed, so "[1, 3]"
	 * appends "1" and " 3". The list is not cleared first, so calling this twice duplicates every
	 * entry. A null string returns without changing anything.
	 */
	public void parseStringListSupportToList() {

		if (_strListSupportFormat == null)
			return;

		String strTemp = _strListSupportFormat.replace("[", "").replace("]", "");
		String[] arrStrSupp = strTemp.split(",");
		if(arrStrSupp == null)
			return;

		for(String str:arrStrSupp){
			_listSupportFormat.add(str);
		}
	}

	public boolean isHasSingleCover(){
		return _hasSingleCover;
	}

	public void setMagazineType(int type) {
		this._magazineType = type;
	}

	public int getPlatform(){
		return _platform;
	}

	public int getMagazineType() {
		return _magazineType;
	}

	public String getIsbn(){
		return _isbn;
	}

	public void setMagazineName(String name){
		_magazineName = name;
	}

	public void setSample(boolean val){
		_isSample = val;
	}

	public boolean isSample(){
		return _isSample;
	}

	public void setComplete(boolean val){
		_isComplete = val;
	}

	public boolean isCompleteInfo(){
		return _isComplete;
	}

	public String getPrintListPriceCurrency(){
		return _printListPriceCurrency;
	}

	/**
	 * True only for platform code 1; any other value, including the default 0, gives false.
	 */
	public boolean isIOS(){
		if(_platform == 1)
			return true;

		return false;
	}

	/**
	 * Writes fields under the keys the JSON constructor reads, so the result can be passed back to
	 * it. CoverUrl is not written. A null field is dropped, because org.json's put removes the key
	 * when given a null value, and the constructor then throws if that key is one it requires.
	 */
	public JSONObject parseMagazineIssueInfoToJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("Code", _magazineIssueCode);
			obj.put("MagazineName", _magazineName);
			obj.put("IssueName", _issueName);
			obj.put("HeadCode", _headCode);
			obj.put("Author", _author);
			obj.put("PageCount", _pageCount);
			obj.put("ParentCode", _parentCode);

			if (_pricesExpire != null) {
				// Written with Date.toString, which is a different text format from the one used
				// for IssueDate.
				obj.put("PricesExpire", _pricesExpire.toString());
			}

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			obj.put("IssueDate", simpleDateFormat.format(_issueDate));
			obj.put("CoverPath", _coverPath);
			obj.put("Volume", _volume);
			obj.put("Number", _number);
			obj.put("IsPurchased", _ispurchased);
			obj.put("Revision", _revision);
			obj.put("PrintListPrice", _printPriceList);
			obj.put("Summary", _summary);
			obj.put("Publisher", _publisher);
			obj.put("PrintLength", _printLength);
			obj.put("Category", _category);
			obj.put("SortIndex", _sortIndex);
			obj.put("Platform", _platform);
			obj.put(HASHCODE, _hashCode);
			obj.put(ISSAMPLE, _isSample);
			obj.put(HASSINGLECOVER, _hasSingleCover);

			JSONArray listSup = new JSONArray();
			// The formats are copied in list order, so a reloaded object sees the same entries,
			// duplicates included.
			for(String obj2:_listSupportFormat)
				listSup.put(obj2);

			obj.put(SUPPORTFORMAT, listSup);
			obj.put(PRINTLISTPRICECURRENCY, _printListPriceCurrency);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	public void setSortIndex(int sortIndex){
		_sortIndex = sortIndex;
	}

	public int getSortIndex(){
		return _sortIndex;
	}

	public String getSummary() {
		return _summary;
	}

	public boolean isPurchased() {
		return _ispurchased;
	}

	public String getMagazineIssueCode() {
		return _magazineIssueCode;
	}

	public String getMagazineName() {
		return _magazineName;
	}

	public void setIssueName(String _issuename) {
		this._issueName = _issuename;
	}

	public String getIssueName() {
		return _issueName;
	}

	public void setHeadCode(String _headcode) {
		this._headCode = _headcode;
	}

	public String getHeadCode() {
		return _headCode;
	}

	public String getAuthor() {
		return _author;
	}

	public void setCoverUrl(String coverUrl){
		_coverUrl = coverUrl;
	}
	public int getPageCount() {
		return _pageCount;
	}

	public String getParentCode() {
		return _parentCode;
	}

	public Date getPricesExpire() {
		return _pricesExpire;
	}

	public String getPublisher(){
		return _publisher;
	}

	public String getPrintlength(){
		return _printLength;	
	}

	public String getCategory(){
		return _category;
	}

	public Date getIssueDate(){
		return _issueDate;
	}

	public String getCoverUrl(){
		return _coverUrl;
	}

	public Bitmap getBitmap(){
		return _bm;
	}

	public void setBitmap(Bitmap bm){
		_bm = bm;
	}

	public void setCoverPath(String coverPath){
		this._coverPath = coverPath;
	}

	public String getCoverPath() {
		return _coverPath;
	}

	public String getVolume() {
		return _volume;
	}

	public void setIsPurchase(boolean ispurchased) {
		this._ispurchased = ispurchased;
	}

	public String getNumber(){
		return _number; 
	}

	public String getLanguage(){
		return _language;
	}

	public int getTotalIssues(){
		return _totalIssues;
	}

	public String getType(){
		return _type;
	}

	public int getRevision(){
		return _revision;
	}

	public void setRevision(int revision){
		_revision = revision;
	}

	public void setParentPackCount(int count){
		_parentPackCount = count;
	}

	public int getParentPackCount(){
		return _parentPackCount;
	}

	public double getPrintListPrice(){
		return _printPriceList;
	}

	public String getHashCode() {
		return _hashCode;
	}

	public void setHashCode(String val){
		_hashCode = val;
	}

	public int getRemainingIssues(){
		return _remainingIssues;
	}

	// media format "3" marks an epub edition
	public boolean isEpubFormat(){
		// Compares exact strings and returns at the first match, so a padded entry such as " 3"
		// does not count.
		for(String val:_listSupportFormat){
			if(val.equals("3"))
				return true;
		}

		return false;
	}

	public boolean isFetchedFormcache(){
		return _isFetchedFormcache;
	}

	public String getAuthorLink(){
		return _authorLink ;
	}
	public String getPublisherLink(){
		return _publisherLink;
	}

	public String getCountry(){
		return _country;
	}

	public double getFileSize(){
		return _fileSize;
	}

	public double getInteractiveSize(){
		return _interactiveSize;
	}

	public String getPrimaryCategoryName(){
		return _primaryCategoryName;
	}

	public String getSecondaryCategoryName(){
		return _secondaryCategoryName;
	}

	public String getPrimaryCategoryLink(){
		return _primaryCategoryLink;
	}

	public String getSecondaryCategoryLink(){
		return _secondaryCategoryLink;
	}

	public int getBestSellerPrimaryCateRank() {
		return _bestSellerPrimaryCateRank;
	}

	public int getBestSellerSecondaryCateRank(){
		return _bestSellerSecondaryCateRank;
	}

	public int getBestSellerRank(){
		return _bestSellerRank;
	}

	public String getMelnevexSaleDate(){
		return _melnevexSaleDate;
	}
	public int getSupportInteractiveImage(){
		return _supportInteractiveImage;
	}

	public int getSupportInteractiveVideo(){
		return _supportInteractiveVideo;
	}
	public int getSupportInteractiveAudio(){
		return _supportInteractiveAudio;
	}
}
