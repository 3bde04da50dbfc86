/*
 * Holds one book or magazine issue read from JSON, and implements IssueItem so it can be passed
 * wherever an issue item is expected. Price lookups scan _prices by payment method: single-value
 * getters cache their last match in fields. Five filter methods clear and refill one shared list,
 * so calling any of them changes a list another returned. The IssueItem download and progress
 * methods keep no state: setters do nothing and getters return false or 0.
 * parseToOlderMagazineIssueInfo copies four fields into the older MagazineIssueInfo model.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ui.bookmark.DownloadListener;
import melnevex.lib.ui.callback.issue.IssueItem;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown  =true)
public class BookInfo implements Serializable, IssueItem {
	private static final long serialVersionUID = -5774850115892091064L;


	@JsonProperty("Code")
	private String _code;

    /**
     * Assigned only by getViewPrice_FREE, and 0.0 until a FREE price has been found.
     */
    private double _viewpriceFree;
	@JsonProperty("Author")
	private String _author;
	
	@JsonProperty("AuthorImage")
	private String _authorimage;
	
	@JsonProperty("AuthorLink")
	private String _authorlink;
	
	@JsonProperty("BestSellerPrimaryCateRank")
	private int _bestsellerprimarycaterank;
	
	@JsonProperty("BestSellerRank")
	private int _bestsellerrank;
	
	@JsonProperty("BestSellerSecondaryCateRank")
	private int _bestsellersecondarycaterank;
	
	@JsonProperty("BookStatus")
	private int _bookstatus;
	
	@JsonProperty("Category")
	private String _category;
	
	@JsonProperty("Country")
	private String _country;
	
	@JsonProperty("CoverUrl")
	private String _coverurl;
	
	@JsonProperty("FileSize")
	private double _filesize;
	
	@JsonProperty("HasSingleCoverPage")
	private boolean _hassinglecoverpage;
	
	@JsonProperty("Hash")
	private String _hash;
	
	@JsonProperty("HeadCode")
	private String _headcode;
	
	@JsonProperty("InteractiveSize")
	private int _interactivesize;
	
	@JsonProperty("ISBN")
	private String _isbn;
	
	@JsonProperty("IsFetchedFromCache")
	private boolean _isfetchedfromcache;
	
	@JsonProperty("IsGetSample")
	private boolean _isgetsample;
	
	@JsonProperty("IsPurchased")
	private boolean _ispurchased;
	
	@JsonProperty("IssueDate")
	private String _issuedate;
	
	@JsonProperty("IssueName")
	private String _issuename;
	
	@JsonProperty("Language")
	private String _language;

	@JsonProperty("MagazineName")
	private String _magazinename;
	
	@JsonProperty("Number")
	private String _number;
	
	/**
	 * Bound to the MelnevexSaleDate key and read through getMelnevexSaleDate.
	 */
	@JsonProperty("MelnevexSaleDate")
	private String _ookbeesaledate;
	
	@JsonProperty("PageCount")
	private int _pagecount;
	
	@JsonProperty("ParentCode")
	private String _parentcode;
	
	@JsonProperty("Platform")
	private int _platform;
	
	@JsonProperty("PricesExpire")
	private String _pricesexpire;
	
	/**
	 * Source list for every price lookup and filter method below. It starts empty, so the scans
	 * simply find nothing when the key is absent.
	 */
	@JsonProperty("Prices")
	private List<PriceInfo> _prices = new ArrayList<PriceInfo>();
	
	@JsonProperty("PrimaryCategoryImage")
	private String _primarycategoryimage;
	
	@JsonProperty("PrimaryCategoryLink")
	private String _primarycategorylink;
	
	@JsonProperty("PrimaryCategoryName")
	private String _primarycategoryname;
	
	@JsonProperty("PrintLength")
	private String _printlength;
	
	@JsonProperty("PrintListPrice")
	private float _printlistprice;
	
	@JsonProperty("PrintListPriceCurrency")
	private String _printlistpricecurrency;
	
	@JsonProperty("Publisher")
	private String _publisher;
	
	@JsonProperty("PublisherImage")
	private String _publisherimage;
	
	@JsonProperty("PublisherLink")
	private String _publisherlink;
	
	@JsonProperty("Revision")
	private int _revision;
	
	@JsonProperty("SecondaryCategoryImage")
	private String _secondarycategoryimage;
	
	@JsonProperty("SecondaryCategoryLink")
	private String _secondarycategorylink;
	
	@JsonProperty("SecondaryCategoryName")
	private String _secondarycategoryname;
	
	@JsonProperty("Summary")
	private String _summary;
	
	@JsonProperty("SupportInteractiveAudio")
	private int _supportinteractiveaudio;
	
	@JsonProperty("SupportInteractiveImage")
	private int _supportinteractiveimage;
	
	@JsonProperty("SupportInteractiveVideo")
	private int _supportinteractivevideo;
	
	@JsonProperty("Type")
	private String _type;
	
	@JsonProperty("Volume")
	private String _volume;
	
	@JsonProperty("SupportedMediaFormats")
	private List<Integer> _supportedmediaformats = new ArrayList<Integer>();

    /**
     * Read direction from JSON; isInvert treats only the value 1 as inverted.
     */
    @JsonProperty("ReadDirection")
    private int  mReadDirection;

    /**
     * Last WEB_TH text found by getViewPriceText_WEB_TH, returned again when a later scan finds
     * none.
     */
    private String _viewpricetxt;
    private double _viewprice;
    /**
     * Result list of getSubListPricesByMethod only.
     */
    private List<PriceInfo> viewpricetxtlist = new ArrayList<PriceInfo>();
    /**
     * Shared result list of the five getSubListPrices... filter methods that follow. Each of them
     * clears it first, so only the latest call's contents survive.
     */
    private List<PriceInfo> usertestpricelist = new ArrayList<PriceInfo>();
    /**
     * Not bound to JSON. It is set through setMagazineType, reported by getMagazineIssueType and
     * copied into the older model.
     */
    private int _magazineType;

    private String _viewpriceFreetxt;



    /**
     * Recomputed from mReadDirection on every isInvert call.
     */
    private boolean mIsInvert = false;
    public int getMagazineType() {
        return _magazineType;
    }
    public void setMagazineType(int _magazineType) {
        this._magazineType = _magazineType;
    }


    public boolean getIsFetchedFromCache() {
    	return _isfetchedfromcache;
    }
    
    public String getCode() {
    	return _code;
    }
    public void setCode(String _code) {
        this._code = _code;
    }
    public String getAuthor() {
    	return _author;
    }
    public void setAuthor(String _authorname) {
        this._author = _authorname;
    }

    public String getAuthorimage() {
    	return _authorimage;
    }
    
    /**
     * Maps null to "", as several getters below do, so the result can be used without a null
     * check.
     */
    public String getAuthorLink() {
    	return _authorlink == null ? "" : _authorlink;
    }
    
    public int getBestSellerPrimaryCateRank() {
    	return _bestsellerprimarycaterank;
    }
    
    public int getBestSellerRank() {
    	return _bestsellerrank;
    }
    
    public int getBestSellerSecondaryCateRank() {
    	return _bestsellersecondarycaterank;
    }
    
    public int getBookStatus() {
    	return _bookstatus;
    }
    
    public String getCategory() {
    	return _category;
    }
    
    public String getCountry() {
    	return _country;
    }
    
    public String getCoverUrl() {
    	return _coverurl;
    }

    public void setCoverUrl(String _coverurl) {
        this._coverurl = _coverurl;
    }

    public double getFileSize() {
    	return _filesize;
    }
    
    public boolean getHasSingleCoverPage() {
    	return _hassinglecoverpage;
    }
    
    public String getHash() {
    	return _hash;
    }
    
    public String getHeadCode() {
    	return _headcode;
    }

    public String getISBN() {
    	return _isbn;
    }
    
    /**
     * The int field is widened to double on return.
     */
    public double getInteractiveSize() {
    	return _interactivesize;
    }
    
    public boolean getIsGetSample() {
    	return _isgetsample;
    }
    
    public boolean getIsPurchased() {
    	return _ispurchased;
    }
    
    public String getIssueDate() {
    	return _issuedate;
    }
    
    public String getIssueName() {
    	return _issuename == null ? "" : _issuename;
    }
    public void setIssueName(String _issuename) {
        this._issuename = _issuename;
    }
    public String getLanguage() {
    	return _language;
    }


    public void setMagazineName (String nameMagazine){
        this._magazinename = nameMagazine;
    }
    
    public String getNumber() {
    	return _number;
    }
    
    public String getMelnevexSaleDate() {
    	return _ookbeesaledate;
    }
    
    public int getPageCount() {
    	return _pagecount;
    }
    
    public String getParentCode() {
    	return _parentcode == null ? "" : _parentcode;
    }
    
    public int getPlatform() {
    	return _platform;
    }
    
    public String getPricesExpire() {
    	return _pricesexpire;
    }
    
    public String getPrimarycategoryimage() {
    	return _primarycategoryimage;
    }
    
    public String getPrimaryCategoryLink() {
    	return _primarycategorylink == null ? "" : _primarycategorylink;
    }
    
    public String getPrimaryCategoryName() {
    	return _primarycategoryname;
    }
    
    public String getPrintLength() {
    	return _printlength;
    }
    
    public float getPrintListPrice() {
    	return _printlistprice;
    }
    
    public String getPrintListPriceCurrency() {
    	return _printlistpricecurrency;
    }
    
    public String getPublisher() {
    	return _publisher;
    }
    
    public String getPublisherimage() {
    	return _publisherimage;
    }
    
    public String getPublisherLink() {
    	return _publisherlink == null ? "" : _publisherlink;
    }
    
    public int getRevision() {
    	return _revision;
    }
    
    public String getSecondarycategoryimage() {
    	return _secondarycategoryimage;
    }
    
    public String getSecondaryCategoryLink() {
    	return _secondarycategorylink == null ? "" : _secondarycategorylink;
    }
    
    public String getSecondaryCategoryName() {
    	return _secondarycategoryname;
    }
    
    public String getSummary() {
    	return _summary;
    }
    public int getSupportInteractiveAudio() {
    	return _supportinteractiveaudio;
    }
    
    public int getSupportInteractiveImage() {
    	return _supportinteractiveimage;
    }
    
    public int getSupportInteractiveVideo() {
    	return _supportinteractivevideo;
    }
    
    public String getType() {
    	return _type == null ? "" : _type;
    }
    public void setType(String _type) {
        this._type = _type;
    }
    public String getVolume() {
    	return _volume;
    }
    
    public List<PriceInfo> getSubListPrices() {
    	return _prices;
    }
    
    public List<Integer> getSublistSupportedMediaInfo() {
    	return _supportedmediaformats;
    }

    /**
     * getMethod().equals throws on a price with a null method. The catch below then ends the scan,
     * and the text cached by an earlier call is returned.
     */
    public String getViewPriceText_WEB_TH (){
        try {
            for (PriceInfo price : _prices) {
                if(price.getMethod().equals("WEB_TH")){
                    this._viewpricetxt = price.getPriceText();
                    break;
                }
            }
        }catch (Exception e){

        }

        return _viewpricetxt;
    }
    /**
     * Same scan as the text lookup, caching the number. With no WEB_TH price it returns the
     * earlier cached value, or 0.0.
     */
    public double getViewPrice_WEB_TH (){
        try {
            for (PriceInfo price : _prices) {
                if(price.getMethod().equals("WEB_TH")){
                    this._viewprice = price.getPrice();
                    break;
                }
            }
        }catch (Exception e){

        }

        return _viewprice;
    }

    /**
     * Returns the text of the first FREE price, or the text cached by an earlier call when none
     * matches.
     */
    public String getViewPriceText_FREE (){
        try {
            for (PriceInfo price : _prices) {
                if(price.getMethod().equals("FREE")){
                    this._viewpriceFreetxt = price.getPriceText();
                    break;
                }
            }
        }catch (Exception e){

        }

        return _viewpriceFreetxt;
    }
    /**
     * Numeric twin of getViewPriceText_FREE. It returns 0.0 until a FREE price is found.
     */
    public double getViewPrice_FREE (){
        try {
            for (PriceInfo price : _prices) {
                if(price.getMethod().equals("FREE")){
                    this._viewpriceFree = price.getPrice();
                    break;
                }
            }
        }catch (Exception e){

        }

        return _viewpriceFree;
    }




    /**
     * All prices whose method equals the given one.
     */
    public List<PriceInfo> getSubListPricesByMethod(String method) {
        // The caller's earlier result is emptied here. A null method on any price throws, which
        // stops the loop with a partial list.
        if(viewpricetxtlist.size() != 0)
            viewpricetxtlist.clear();
        try {
            for (int i = 0; i < _prices.size(); i++) {
                if (_prices.get(i).getMethod().equals(method)) {
                    viewpricetxtlist.add(_prices.get(i));
                }
            }
        }catch (Exception e){
        }
        return viewpricetxtlist;
    }

    /**
     * Non-test prices paid via AIS or WEB_TH.
     */
    public List<PriceInfo> getSubListPricesForNonUsertest() {
        // Clears the shared list, which also empties what the other filter methods returned.
        usertestpricelist.clear();

        try {
            for (int i = 0; i < _prices.size(); i++) {
                if(!_prices.get(i).getIsTest()) {
                    if(_prices.get(i).getMethod().equals("AIS") || _prices.get(i).getMethod().equals("WEB_TH")){
                        usertestpricelist.add(_prices.get(i));
                    }
                }
            }
        }catch (Exception e){

        }
        return usertestpricelist;
    }

    /**
     * Keeps non-test prices whose method equals the argument or is FREE. With method "AIS", [AIS
     * test, AIS, FREE, WEB_TH] gives [AIS, FREE].
     */
    public List<PriceInfo> getSubListPricesForNonUsertestByMethod(String method) {
        usertestpricelist.clear();

        try {
            for (int i = 0; i < _prices.size(); i++) {
                if(!_prices.get(i).getIsTest()) {
                    if(_prices.get(i).getMethod().equals(method)|| _prices.get(i).getMethod().equals("FREE")){
                        usertestpricelist.add(_prices.get(i));
                    }
                }
            }
        }catch (Exception e){

        }
        return usertestpricelist;
    }

    /**
     * Keeps every non-test price, whatever its method.
     */
    public List<PriceInfo> getSubListPricesForNonUsertestAllMethod() {
        usertestpricelist.clear();

        try {
            for (int i = 0; i < _prices.size(); i++) {
                if(!_prices.get(i).getIsTest()) {
                    usertestpricelist.add(_prices.get(i));
                }
            }
        }catch (Exception e){

        }
        return usertestpricelist;
    }

    /**
     * Keeps non-test prices paid by AIS, WEB_TH or FREE. A null method throws and ends the scan
     * with what was collected so far.
     */
    public List<PriceInfo> getSubListPricesForNonUsertest_AIS_WEBTH_Method() {
        usertestpricelist.clear();
        try {
            for (int i = 0; i < _prices.size(); i++) {
                if(!_prices.get(i).getIsTest()) {
                    if(_prices.get(i).getMethod().equals("AIS") || _prices.get(i).getMethod().equals("WEB_TH") || _prices.get(i).getMethod().equals("FREE")){
                        usertestpricelist.add(_prices.get(i));
                    }
                }
            }
        }catch (Exception e){

        }
        return usertestpricelist;
    }
    /**
     * Copies every price, test ones included, into the shared list.
     */
    public List<PriceInfo> getSubListPricesAllMethodForUserTest() {
        usertestpricelist.clear();
        try {
            for (int i = 0; i < _prices.size(); i++) {
                usertestpricelist.add(_prices.get(i));
            }
        }catch (Exception e){

        }
        return usertestpricelist;
    }


    /**
     * Only the magazine name, code, author and magazine type are copied.
     */
    public MagazineIssueInfo parseToOlderMagazineIssueInfo () {
    	MagazineIssueInfo olderinfo = new MagazineIssueInfo();
    	olderinfo.setMagazineName(_magazinename);
    	olderinfo.setMagazineIssueCode(_code);
    	olderinfo.setAuthor(_author);
        olderinfo.setMagazineType(_magazineType);
    	return olderinfo;
    }

	@Override
	public String getName() {
		// Returns the raw issue name, which may be null, unlike getIssueName, which maps null to
		// "".
		return _issuename;
	}

	@Override
	public String getMagazineName() {
		return _magazinename == null ? "" : _magazinename;
	}

	@Override
	public String getIssueCode() {
		return _code;
	}

	@Override
	public String getMagazineCode() {
		// The magazine code reported to IssueItem is the head code, not the issue's own code.
		return _headcode;
	}

	@Override
	public String getDisplayTitleReader() {
		// Null parts are concatenated as the text "null": magazine "X" with no issue name gives "X
		// | null".
		return _magazinename + " | " + _issuename;
	}

	@Override
	public int getMagazineIssueType() {
		return _magazineType;
	}

	/**
	 * These IssueItem answers are fixed: never a sample, never EPUB, no JSON form, and download
	 * flags always false.
	 */
	@Override
	public boolean isSample() {
		return false;
	}

	@Override
	public boolean isEpubFormat() {
		return false;
	}

	@Override
	public JSONObject parseToJson() {
		return null;
	}

	@Override
	public void setIsDownloadedCover(boolean isDownloaded) {
		
	}

	@Override
	public void setIsDownloadedContent(boolean isDownloaded) {
		
	}
	@Override
	public boolean isDownloadedCover() {
		return false;
	}

	@Override
	public boolean isDownloadedContent() {
		return false;
	}

    @Override
    public boolean isInvert() {
        // Only 1 means inverted. For example, 0 or 2 both give false.
        if ( mReadDirection ==  1){
            mIsInvert =  true;
        }else {
            mIsInvert =  false;
        }
        return mIsInvert;
    }

    /**
     * Cover and content sizes and percents are not tracked, so the getters return 0 and the
     * setters discard their argument.
     */
    public int getCurrentCoverSize() {
		return 0;
	}

	public int getMaxCoverSize() {
		return 0;
	}
	@Override
	public void setCurrentCoverSize(int size) {
		
	}
	@Override
	public void setMaxCoverSize(int size) {
		
	}
	@Override
	public void setCurrentContentSize(int size) {
		
	}
	@Override
	public void setMaxContentSize(int size) {
		
	}
	@Override
	public int getCurrentCoverPercent() {
		return 0;
	}

	@Override
	public int getCurrentContentPercent() {
		return 0;
	}
	/**
	 * Download listeners are neither stored nor notified.
	 */
	@Override
	public void setProgressDownloadCoverListener(DownloadListener listener) {
		
	}

	public void removeProgressDownloadCoverListener(DownloadListener listener) {
		
	}

	@Override
	public void clearProgressDownloadListener() {
		
	}

    public int getReadDirection() {
        return mReadDirection;
    }

    /**
     * The setter's name keeps the field's m prefix, unlike getReadDirection.
     */
    public void setmReadDirection(int mReadDirection) {
        this.mReadDirection = mReadDirection;
    }
}
