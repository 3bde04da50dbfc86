/*
 * Holds one catalogue item (magazine issue, book or audio, by its type value) as an ORMLite row.
 * It is built either from a server JSON object or from separate values, and parseToJson writes it
 * back out under the same keys. The price list and supported formats are stored as text columns,
 * so after loading from the database, parsePriceListToObject and parseStringListSupportToList
 * rebuild their in-memory forms. Cover and content download progress lives only in memory. Setting
 * current cover size, current content size or content-downloaded state notifies a copy of the
 * registered listener list, and clearProgressDownloadListener sends finish events and empties that
 * list.
 */
package melnevex.lib.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import melnevex.lib.data.database.OrmLib;
import melnevex.lib.download.JsonParseException;
import melnevex.lib.download.PriceParser;
import melnevex.lib.ui.bookmark.DownloadListener;
import melnevex.lib.ui.callback.issue.IssueItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "MagazineIssueInfo")
public class MagazineIssueInfo implements Parcelable, Serializable, IssueItem {

    /**
     * Values compared against _magazineType, which getMagazineType and getMagazineIssueType both
     * return.
     */
    public static final int TYPE_MAGAZINE = 0;
    public static final int TYPE_BOOK = 1;
    public static final int TYPE_AUDIO = 3;

    /**
     * JSON keys shared by the JSON constructor and parseToJson, so reading and writing use the
     * same names.
     */
    private static final String HASSINGLECOVER = "HasSingleCoverPage";
    private static final String SUPPORTFORMAT = "SupportedMediaFormats";
    private static final String PRINTLISTPRICECURRENCY = "PrintListPriceCurrency";
    private static final String HASHCODE = "Hash";
    private static final String ISSAMPLE = "IsSample";

    /**
     * Database id column: the issue code, read from the JSON key Code, so two records with the
     * same code are the same row.
     */
    @DatabaseField(id = true)
    private String _magazineIssueCode;

    @DatabaseField
    private String _author;

    @DatabaseField
    private String _category;

    @DatabaseField
    private String _coverPath;

    @DatabaseField
    private String _hashCode;

    /**
     * getMagazineCode returns this value rather than _magazineIssueCode, while getIssueCode
     * returns the issue code.
     */
    @DatabaseField
    private String _headCode;

    @DatabaseField
    private String _magazineName;

    @DatabaseField
    private String _issueName;

    @DatabaseField
    private String _parentCode;

    @DatabaseField
    private String _volume;

    @DatabaseField
    private String _number;

    @DatabaseField
    private int _pageCount;

    @DatabaseField
    private int _revision;

    @DatabaseField
    private String _publisher;

    @DatabaseField
    private String _printLength;

    @DatabaseField
    private int _sortIndex;

    @DatabaseField
    private String _summary;

    @DatabaseField
    private int _platform;

    @DatabaseField
    private int _magazineType;

    @DatabaseField
    private String _printListPriceCurrency;

    /**
     * Foreign reference to an OrmLib row; with foreignAutoRefresh, ORMLite loads that row's fields
     * whenever this record is queried.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private OrmLib _listOfOrmLib;

    // string format of the price list
    @DatabaseField
    private String _pricesListString;

    /**
     * Comma-joined text of _listSupportFormat kept as a column, because the list itself is not
     * persisted; parseStringListSupportToList splits it back.
     */
    @DatabaseField
    private String _strListSupportFormat;

    @DatabaseField
    private boolean _isComplete;

    @DatabaseField
    private boolean _hasSingleCover;

    @DatabaseField
    private boolean _isSample;

    @DatabaseField
    private boolean _ispurchased;

    /**
     * Filled with optDouble, so a missing PrintListPrice key leaves NaN here; parseToJson checks
     * for NaN before writing it.
     */
    @DatabaseField
    private double _printPriceList;

    /**
     * Set only through the value-list constructor; parseToJson writes it with Date.toString when
     * it is not null.
     */
    @DatabaseField
    private Date _pricesExpire;

    @DatabaseField
    private Date _issueDate;

    /**
     * From here to _pageInfo the fields carry no DatabaseField, so their values are lost when the
     * record is reloaded from the database; _parentPackCount starts at 1 until setParentPackCount
     * changes it.
     */
    private int _parentPackCount = 1;
    /**
     * Rebuilt from _pricesListString by parsePriceListToObject after a database load, or parsed
     * directly from JSON by the JSON constructor.
     */
    private PricesList _pricesList;
    private String _language;
    private String _isbn;
    private int _totalIssues;
    private String _type;
    private String _issueDateText;
    private String _priceExpireText;
    private int _remainingIssues;
    private PageInfo[] _pageInfo;

    @DatabaseField
    private String _coverUrl;

    @DatabaseField
    private String _dueDate;

    @DatabaseField
    private int _filesize;

    @DatabaseField
    private int _interactivesize;

    /**
     * Read from the JSON key ReadDirection; isInvert is true only when this equals 1.
     */
    @DatabaseField
    private int mReadDirection;

    /**
     * Never read from JSON; it keeps its initial value until setContentRevision is called.
     */
    @DatabaseField
    private int mContentRevision = -404;

    @DatabaseField
    private int oldContentRevision = -404;

    @DatabaseField
    private boolean isRemove = false;

    /**
     * Persisted text with a fixed initial value that setTimestamp replaces.
     */
    @DatabaseField
    private String timestamp = "2010-03-01T00:00:00Z";

    @DatabaseField
    private String _itemCode;

    @DatabaseField
    private boolean mustUpdateToServer = false;

    /**
     * Used by ORMLite to create rows, so only the two lists are made here and the column fields
     * are filled afterwards. The lists must exist because isEpubFormat, parseToJson and the
     * listener methods iterate them without null checks.
     */
    public MagazineIssueInfo() {
        _listSupportFormat = new ArrayList<String>();
        mListWatcherCoverListener = new ArrayList<DownloadListener>();
    }

    /**
     * Creates a record that carries only its issue code; every other field keeps its default.
     */
    public MagazineIssueInfo(String magaIssueCode) {
        _listSupportFormat = new ArrayList<String>();
        mListWatcherCoverListener = new ArrayList<DownloadListener>();
        this._magazineIssueCode = magaIssueCode;

    }

    /**
     * Int flags become true only when greater than zero, e.g. isPurchased 1 gives true while 0 or
     * -1 gives false. listSupport replaces the empty list made just above, so a null argument
     * leaves _listSupportFormat null. _strListSupportFormat is not set here.
     */
    public MagazineIssueInfo(String magazineIssueCode, String magazineName,
                             String author, String category, String coverPath, String hashCode,
                             String headCode, String issueName, String parentCode,
                             String volume, String number, int pagecount, int revision, String publisher,
                             String printLength, int sortIndex, String summary, int platform,
                             int magazineType, String printListPriceCurrency, int isComplete, int hasSingleCoverPage, int isPurchased, int isSample, double printListPrice,
                             Date priceExpire, Date issueDate, PricesList pricelist, List<String> listSupport) {
        _listSupportFormat = new ArrayList<String>();
        mListWatcherCoverListener = new ArrayList<DownloadListener>();
        this._magazineIssueCode = magazineIssueCode;
        this._author = author;
        this._category = category;
        this._coverPath = coverPath;
        this._hashCode = hashCode;
        this._headCode = headCode;
        this._magazineName = magazineName;
        this._issueName = issueName;
        this._parentCode = parentCode;
        this._volume = volume;
        this._number = number;
        this._pageCount = pagecount;
        this._revision = revision;
        this._publisher = publisher;
        this._printLength = printLength;
        this._sortIndex = sortIndex;
        this._summary = summary;
        this._platform = platform;
        this._magazineType = magazineType;
        this._printListPriceCurrency = printListPriceCurrency;
        this._isComplete = isComplete > 0;
        this._hasSingleCover = hasSingleCoverPage > 0;
        this._isSample = isSample > 0;
        this._ispurchased = isPurchased > 0;
        this._printPriceList = printListPrice;
        this._pricesExpire = priceExpire;
        this._issueDate = issueDate;
        this._pricesList = pricelist;
        this._listSupportFormat = listSupport;
    }

    /**
     * Reads a server item. Keys read with optString or optInt fall back to empty text or 0 when
     * missing, while fields guarded by has() stay null or 0. Throws JSONException when a guarded
     * key has an unusable type, e.g. SupportedMediaFormats that is not an array or Revision that
     * is not a number.
     */
    public MagazineIssueInfo(JSONObject json) throws JSONException {
        _listSupportFormat = new ArrayList<String>();
        mListWatcherCoverListener = new ArrayList<DownloadListener>();

        this._magazineName = json.optString("MagazineName", "");
        this._magazineType = json.optInt("MagazineType", 0);

        this._magazineIssueCode = json.optString("Code", "");
        this._issueName = json.optString("IssueName", "");
        this._headCode = json.optString("HeadCode", "");
        this._author = json.optString("Author", "");

        this._pageCount = json.optInt("PageCount", 0);
        this._parentCode = json.optString("ParentCode", "");
        PriceParser parser = new PriceParser();

        // The price parser gets the whole object's text plus the key Prices. On a
        // JsonParseException only a log line is written and _pricesList stays null, so later code
        // must allow a missing price list.
        try {
            this._pricesList = new PricesList(parser.parseArray(json.toString(),
                    "Prices"));
        } catch (JsonParseException e) {
            Log.e("JsonConverter Error", "priceList");
        }

        if (json.has("PricesExpire")) {
            json.getString("PricesExpire");
        }
        // Must be in yyyy/MM/dd form, because it is parsed with that pattern at the end of the
        // constructor.
        String issueDate = "2011/07/01";

        if (json.has("IssueDate")) {
            issueDate = json.getString("IssueDate");
            // a missing date falls back to the default one
            if (issueDate.equals("null"))
                issueDate = "2011/07/01";
        }

        if (json.has("CoverUrl")) {
            this._coverUrl = json.getString("CoverUrl");
        }

        if (json.has("CoverPath")) {
            this._coverPath = json.getString("CoverPath");
        }

        if (json.has("Volume")) {
            this._volume = json.getString("Volume");
        }

        if (json.has("Number")) {
            this._number = json.getString("Number");

        }

        if (json.has("DueDate")) {
            this._dueDate = json.getString("DueDate");

        }

        // optBoolean gives false when IsPurchased is missing.
        this._ispurchased = json.optBoolean("IsPurchased");

        this._printPriceList = json.optDouble("PrintListPrice");
        this._publisher = json.optString("Publisher", "");
        this._printLength = json.optString("PrintLength", "");
        this._summary = json.optString("Summary", "");
        this._category = json.optString("Category", "");

        // getInt is used here, unlike the optInt calls below, so a non-numeric Revision value
        // throws out of the constructor.
        if (json.has("Revision"))
            this._revision = json.getInt("Revision");

        if (json.has("FileSize"))
            this._filesize = json.optInt("FileSize");

        if (json.has("InteractiveSize"))
            this._interactivesize = json.optInt("InteractiveSize");

        if (json.has("ReadDirection"))
            this.mReadDirection = json.optInt("ReadDirection");

        this._sortIndex = json.optInt("SortIndex", 0);
        this._platform = json.optInt("Platform");

        this._hashCode = json.optString(HASHCODE, "");
        this._isSample = json.optBoolean(ISSAMPLE, false);
        // HasSingleCoverPage defaults to true when absent, while IsSample defaults to false.
        this._hasSingleCover = json.optBoolean(HASSINGLECOVER, true);
        this._itemCode = json.optString("ItemCode", "");


        // Formats are appended to the list created at the start of the constructor; e.g. ["1","3"]
        // gives a two-entry list and the stored text 1,3. Without the key, the list stays empty
        // and the text stays null.
        if (json.has(SUPPORTFORMAT)) {

            JSONArray jsArr = json.getJSONArray(SUPPORTFORMAT);


            for (int i = 0; i < jsArr.length(); i++) {
                _listSupportFormat.add(jsArr.getString(i));
            }
            // also in the stored text form, which the library database gives back (parseStringListSupportToList)
            this._strListSupportFormat = TextUtils.join(",", _listSupportFormat);
        }

        this._printListPriceCurrency = json.optString(PRINTLISTPRICECURRENCY);

        SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        // The issue date is read as UTC midnight of the given day. parseToJson formats it with the
        // same pattern and zone, so yyyy/MM/dd text survives a round trip unchanged.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // If parsing fails, the stack trace is printed and _issueDate stays null, so parseToJson
        // later leaves IssueDate out.
        try {
            _issueDate = formatter.parse(issueDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public int getContentRevision() {
        return mContentRevision;
    }

    public void setContentRevision(int contentRevision) {
        mContentRevision = contentRevision;
    }

    public boolean isRemove() {
        return isRemove;
    }

    public void setRemove(boolean remove) {
        isRemove = remove;
    }

    public boolean isReaded() {
        return isReaded;
    }

    public void setIsReaded(boolean readed) {
        isReaded = readed;
    }

    public void setDueDate(String date) {
        this._dueDate = date;
    }

    public String getDueDate() {
        return this._dueDate;
    }

    public void setOrmLib(OrmLib obj) {
        this._listOfOrmLib = obj;
    }

    public OrmLib getLibList() {
        return this._listOfOrmLib;
    }

    public void setPricesListString(String str) {
        this._pricesListString = str;
    }

    public String getPricesListString() {
        return this._pricesListString;
    }

    public void setPricesList(PricesList list) {
        this._pricesList = list;
    }

    public void setStringListSupportFormat(String list) {
        this._strListSupportFormat = list;
    }

    public String getStringListSupportFormat() {
        return this._strListSupportFormat;
    }

    public List<String> getListSupportFormat() {
        return this._listSupportFormat;
    }

    /**
     * Does nothing when the stored text is null. If the text is not a valid JSON array, it prints
     * the error and leaves any existing _pricesList in place.
     */
    public void parsePriceListToObject() {
        if (_pricesListString != null) {
            try {
                _pricesList = new PricesList(new JSONArray(_pricesListString));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes square brackets and splits on commas, so both 1,3 and [1,3] yield the entries 1 and
     * 3. Spaces are kept, e.g. [1, 3] gives 1 and " 3", and empty text adds one empty entry.
     * Entries are appended without clearing the list, so each further call adds them again.
     */
    public void parseStringListSupportToList() {
        if (_strListSupportFormat != null) {
            String str = _strListSupportFormat.replace("[", "");
            str = str.replace("]", "");

            String[] split = str.split(",");
            if (split != null) {
                for (String name : split) {
                    _listSupportFormat.add(name);
                }
            }
        }
    }

    public boolean isHasSingleCover() {
        return _hasSingleCover;
    }

    public void setMagazineType(int type) {
        this._magazineType = type;
    }

    public int getMagazineType() {
        return this._magazineType;
    }

    public void setMagazineName(String magazineName) {
        this._magazineName = magazineName;
    }

    public void setSample(boolean issample) {
        this._isSample = issample;
    }

    @Override
    public boolean isSample() {
        return this._isSample;
    }

    public void setComplete(boolean complete) {
        this._isComplete = complete;
    }

    public boolean isCompleteInfo() {
        return this._isComplete;
    }

    public String getPrintListPriceCurrency() {
        return this._printListPriceCurrency;
    }

    /**
     * True only when the platform value read from the JSON key Platform equals 1.
     */
    public boolean isIOS() {
        if (this._platform == 1)
            return true;
        else
            return false;
    }

    /**
     * Writes the keys the JSON constructor reads, so the result can be passed back to
     * MagazineIssueInfo(JSONObject). JSONObject.put with a null value removes the key, so null
     * string fields are simply absent. Any exception is printed, and the object filled up to that
     * point is returned.
     */
    @Override
    public JSONObject parseToJson() {

        JSONObject magazineJSON = new JSONObject();
        try {
            magazineJSON.put("DueDate", this._dueDate);
            magazineJSON.put("Code", this._magazineIssueCode);
            magazineJSON.put("MagazineName", this._magazineName);
            magazineJSON.put("MagazineType", this._magazineType);

            magazineJSON.put("IssueName", this._issueName);
            magazineJSON.put("HeadCode", this._headCode);
            magazineJSON.put("CoverUrl", this._coverUrl);
            magazineJSON.put("CoverPath", this._coverPath);
            magazineJSON.put("Author", this._author);
            magazineJSON.put("PageCount", this._pageCount);
            magazineJSON.put("ParentCode", this._parentCode);

            // Prices is written only when a list exists, e.g. not after a failed price parse.
            if (_pricesList != null) {
                magazineJSON.put("Prices", this._pricesList.parseToJson());
            }

            if (_pricesExpire != null) {
                magazineJSON.put("PricesExpire", this._pricesExpire.toString());
            }

            // Same pattern and UTC zone as the JSON constructor, so the constructor can read this
            // text back.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
            sf.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (_issueDate != null) {
                magazineJSON.put("IssueDate", sf.format(_issueDate));
            }
            magazineJSON.put("Volume", this._volume);
            magazineJSON.put("Number", this._number);
            magazineJSON.put("IsPurchased", this._ispurchased);
            magazineJSON.put("Revision", this._revision);
            // JSONObject.put throws for NaN. Without this check, a missing price would stop every
            // key written after it.
            if (!Double.isNaN(this._printPriceList)) {
                magazineJSON.put("PrintListPrice", this._printPriceList);
            }
            magazineJSON.put("Summary", this._summary);
            magazineJSON.put("Publisher", this._publisher);
            magazineJSON.put("PrintLength", this._printLength);
            magazineJSON.put("Category", this._category);
            magazineJSON.put("SortIndex", this._sortIndex);
            magazineJSON.put("Platform", this._platform);
            magazineJSON.put(HASHCODE, this._hashCode);
            magazineJSON.put(ISSAMPLE, this._isSample);
            magazineJSON.put(HASSINGLECOVER, this._hasSingleCover);
            magazineJSON.put("ItemCode", this._itemCode);


            // Formats are written as a JSON array; an empty list gives an empty array instead of a
            // missing key.
            JSONArray array = new JSONArray();
            for (String support : _listSupportFormat) {
                array.put(support);
            }

            magazineJSON.put(SUPPORTFORMAT, array);
            magazineJSON.put(PRINTLISTPRICECURRENCY, _printListPriceCurrency);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return magazineJSON;

    }

    @Override
    public void setIsDownloadedCover(boolean isDownloaded) {
        isDownloadedCover = isDownloaded;
    }

    /**
     * Each registered listener gets onDownloadStarted. Looping over a copy lets a listener add or
     * remove itself inside the callback without a ConcurrentModificationException.
     */
    @Override
    public void setIsDownloadedContent(boolean isDownloaded) {
        this.isDownloadedContent = isDownloaded;
        for (DownloadListener listener : new ArrayList<DownloadListener>(mListWatcherCoverListener)) {
            listener.onDownloadStarted();
        }
    }

    @Override
    public boolean isDownloadedCover() {
        return isDownloadedCover;
    }

    @Override
    public boolean isDownloadedContent() {
        return isDownloadedContent;
    }

    public int getCurrentCoverSize() {
        return mCurrentCoverData;
    }

    public int getMaxCoverSize() {
        return mMaxCoverData;
    }

    /**
     * Notifies every listener through a temporary copy, for the same reason as
     * setIsDownloadedContent; setMaxCoverSize notifies nobody.
     */
    @Override
    public void setCurrentCoverSize(int currentCoverData) {
        mCurrentCoverData = currentCoverData;
        List<DownloadListener> tmp = new ArrayList<DownloadListener>();
        tmp.addAll(mListWatcherCoverListener);
        for (DownloadListener listener : tmp) {
            listener.onDownloadStarted();
        }
        tmp.clear();
    }

    @Override
    public void setMaxCoverSize(int totalCoverData) {
        mMaxCoverData = totalCoverData;
    }

    @Override
    public void setCurrentContentSize(int currentContentData) {
        this.mCurrentContentData = currentContentData;
        for (DownloadListener listener : new ArrayList<DownloadListener>(mListWatcherCoverListener)) {
            listener.onDownloadStarted();
        }
    }

    @Override
    public void setMaxContentSize(int totalContentData) {
        this.mMaxContentData = totalContentData;
    }

    /**
     * Integer percent, truncated toward zero, e.g. 150 of 400 gives 37.5 and returns 37. A zero
     * maximum returns 0 instead of dividing by zero.
     */
    @Override
    public int getCurrentCoverPercent() {

        if (mMaxCoverData == 0)
            return 0;

        return (int) ((((double) mCurrentCoverData / mMaxCoverData) * 100));
    }

    /**
     * Returns the stored current content value as given, with no scaling against mMaxContentData.
     */
    @Override
    public int getCurrentContentPercent() {
        return this.mCurrentContentData;
    }

    /**
     * Adds a listener only once, so repeated registration from the same view does not double its
     * notifications. The log shows the count before adding.
     */
    @Override
    public void setProgressDownloadCoverListener(DownloadListener listener) {
        Log.d("LYu.setCurrentContentSize", "number watcher : "
                + mListWatcherCoverListener.size());
        if (!mListWatcherCoverListener.contains(listener)) {
            mListWatcherCoverListener.add(listener);
        }
    }

    public void removeProgressDownloadCoverListener(DownloadListener listener) {
        mListWatcherCoverListener.remove(listener);
    }

    /**
     * Sends onDownloadFinished to each listener through a copy, so listeners may unregister during
     * the callback, then empties the list.
     */
    @Override
    public void clearProgressDownloadListener() {
        for (DownloadListener listener : new ArrayList<DownloadListener>(mListWatcherCoverListener))
            listener.onDownloadFinished();

        mListWatcherCoverListener.clear();
    }

    public PricesList getPrices() {
        return _pricesList;
    }

    public void setSortIndex(int sortIndex) {
        this._sortIndex = sortIndex;
    }

    public int getSortIndex() {
        return this._sortIndex;
    }

    public String getSummary() {
        return this._summary;
    }

    public boolean isPurchased() {
        return this._ispurchased;
    }

    public void setMagazineIssueCode(String magazineIssueCode) {
        this._magazineIssueCode = magazineIssueCode;
    }

    public String getMagazineIssueCode() {
        return this._magazineIssueCode;
    }

    @Override
    public String getName() {
        return this._issueName;
    }

    @Override
    public String getMagazineName() {
        return _magazineName;
    }

    @Override
    public String getIssueCode() {
        return this._magazineIssueCode;
    }

    @Override
    public String getMagazineCode() {
        return this._headCode;
    }

    @Override
    public String getDisplayTitleReader() {
        return _magazineName + " | " + _issueName;
    }

    @Override
    public int getMagazineIssueType() {
        return this._magazineType;
    }

    public void setIssueName(String issueName) {
        this._issueName = issueName;
    }

    public String getIssueName() {
        return this._issueName;
    }

    public void setHeadCode(String headCode) {
        this._headCode = headCode;
    }

    public String getHeadCode() {
        return this._headCode;
    }

    public String getAuthor() {
        return this._author;
    }

    public void setCoverUrl(String coverUrl) {
        this._coverUrl = coverUrl;
    }

    public int getPageCount() {
        return this._pageCount;
    }

    public String getParentCode() {
        return this._parentCode;
    }

    public Date getPricesExpire() {
        return this._pricesExpire;
    }

    public String getPublisher() {
        return this._publisher;
    }

    public String getPrintlength() {
        return this._printLength;
    }

    public String getCategory() {
        return this._category;
    }

    public void setIssueDate(Date date) {
        this._issueDate = date;
    }

    public Date getIssueDate() {
        return this._issueDate;
    }

    public String getCoverUrl() {
        return this._coverUrl;
    }

    public Bitmap getBitmap() {
        return _bm;
    }

    public void setBitmap(Bitmap bitmap) {
        this._bm = bitmap;
    }

    public void setCoverPath(String path) {
        this._coverPath = path;
    }

    public String getCoverPath() {
        return this._coverPath;
    }

    public String getVolume() {
        return this._volume;
    }

    public void setIsPurchase(boolean stamp) {
        this._ispurchased = stamp;
    }

    public String getNumber() {
        return this._number;
    }

    public String getLanguage() {
        return this._language;
    }

    public int getTotalIssues() {
        return this._totalIssues;
    }

    public String getType() {
        return this._type;
    }

    public int getRevision() {
        return this._revision;
    }

    public void setRevision(int revision) {
        _revision = revision;
    }

    public void setParentPackCount(int packCount) {
        this._parentPackCount = packCount;
    }

    public int getParentPackCount() {
        return this._parentPackCount;
    }

    public double getPrintListPrice() {
        return this._printPriceList;

    }

    public String getHashCode() {
        return this._hashCode;
    }

    public void setHashCode(String hashCode) {
        this._hashCode = hashCode;
    }

    public int getRemainingIssues() {
        return this._remainingIssues;
    }

    /**
     * True when any supported-format entry equals the text 3; an empty list returns false.
     */
    @Override
    public boolean isEpubFormat() {

        for (String str : _listSupportFormat) {
            if (str.equals("3")) {
                return true;
            }
        }
        return false;
    }

    /**
     * In-memory download and read state; none of these are database columns.
     */
    private boolean isDownloadedCover = false;
    private boolean isDownloadedContent = false;
    private boolean isCoverLoaded = false;
    private boolean isConentLoaded = false;
    private boolean isReaded = false;
    private List<String> _listSupportFormat;

    /**
     * Recomputes mIsInvert on each call from mReadDirection, so a later setReadDirection takes
     * effect the next time this is asked: 1 gives true, any other value false.
     */
    @Override
    public boolean isInvert() {

        if (mReadDirection == 1)
            mIsInvert = true;
        else
            mIsInvert = false;

        return mIsInvert;
    }

    /**
     * Shared by every progress setter and by clearProgressDownloadListener; created in each
     * constructor.
     */
    private List<DownloadListener> mListWatcherCoverListener;
    private Bitmap _bm;
    private int mCurrentCoverData;
    private int mMaxCoverData;
    private int mCurrentContentData;
    private int mMaxContentData;
    private boolean mIsInvert = false;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public String getItemCode() {
        return this._itemCode;
    }

    public void setAuthor(String author) {
        this._author = author;
    }

    public int getFilesize() {
        return this._filesize;
    }

    public void setFilesize(int filesize) {
        this._filesize = filesize;
    }

    public int getInteractiveSize() {
        return this._interactivesize;
    }

    public void setInteractiveSize(int interactiveSize) {
        this._interactivesize = interactiveSize;
    }

    public int getReadDirection() {
        return mReadDirection;
    }

    public void setReadDirection(int readDirection) {
        this.mReadDirection = readDirection;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getOldContentRevision() {
        return oldContentRevision;
    }

    public void setMustUpdateToServer(boolean mustUpdateToServer) {
        this.mustUpdateToServer = mustUpdateToServer;
    }

    public boolean isMustUpdateToServer() {
        return mustUpdateToServer;
    }

    public void setOldContentRevision(int oldContentRevision) {
        this.oldContentRevision = oldContentRevision;
    }
}
