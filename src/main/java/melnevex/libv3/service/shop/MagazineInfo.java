/*
 * Holds one magazine record from a JSON reply. It has identity and text fields, a price and its
 * currency, revision and hash values, two subscription lists and the latest issue as a BookInfo.
 * Jackson fills the private fields by key and the getters return them as stored.
 * parseToOlderMagazineInfo turns the record into the older melnevex.lib.data type.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MagazineInfo implements Serializable
{
    /**
     * Changing it stops Java-serialized copies made under the old value from loading.
     */
    private static final long serialVersionUID   = 409568768814198963L;

    /**
     * Reads false when the reply omits the key; nothing in this class sets it.
     */
    @JsonProperty("IsFetchedFromCache")
    private boolean _isfetchedfromcache;
    
    /**
     * AutoSubscriptions and Subscriptions both hold AutoSubscriptionsInfo entries but are kept as
     * two separate lists with their own getters.
     */
    @JsonProperty("AutoSubscriptions")
    private List<AutoSubscriptionsInfo> _sublistAutoSubscriptionsinfo;

    @JsonProperty("Code")
    private String _code;
    
    @JsonProperty("Country")
    private String _country;
    
    @JsonProperty("CoverUrl")
    private String _coverurl;
    
    @JsonProperty("Description")
    private String _description;
    
    @JsonProperty("Hash")
    private String _hash;
    
    /**
     * Hash and HashExpire stay raw strings; nothing here compares the expiry with the current
     * time.
     */
    @JsonProperty("HashExpire")
    private String _hashexpire;
    
    @JsonProperty("ISBN")
    private String _isbn;
    
    @JsonProperty("Language")
    private String _language;
    
    /**
     * The issue count comes straight from the reply; it is not derived from any list in this
     * record.
     */
    @JsonProperty("MagazineIssueCount")
    private int _magazineissuecount;
    
    @JsonProperty("Name")
    private String _name;
    
    /**
     * RealPrice is an int and RealPriceCurrency is a separate string; the two are never combined
     * here.
     */
    @JsonProperty("RealPrice")
    private int _realprice;
    
    @JsonProperty("RealPriceCurrency")
    private String _realpricecurrency;
    
    @JsonProperty("Revision")
    private int _revision;
    
    @JsonProperty("Summary")
    private String _summary;
    
    /**
     * The latest issue is a full BookInfo and is null when the key is absent.
     */
    @JsonProperty("LatestIssue")
    private BookInfo _latestissueinfo;

    @JsonProperty("Subscriptions")
    private List<AutoSubscriptionsInfo> _sublistsubscriptions;
    
    public MagazineInfo()
    {
        // Both lists start empty, so their getters return a non-null list when the reply lacks
        // either key.
        _sublistAutoSubscriptionsinfo = new ArrayList<AutoSubscriptionsInfo>();
        _sublistsubscriptions = new ArrayList<AutoSubscriptionsInfo>();
    }
    
    public boolean getIsFetchedFromCache()
    {
        return _isfetchedfromcache;
    }

    public String getCode()
    {
        return _code;
    }
    
    public String getCountry()
    {
        return _country;
    }
    
    public String getCoverUrl()
    {
        return _coverurl;
    }
    
    public String getDescription()
    {
        return _description;
    }
    
    public String getHash()
    {
        return _hash;
    }
    
    public String getHashExpire()
    {
        return _hashexpire;
    }
    
    public String getISBN()
    {
        return _isbn;
    }
    
    public String getLanguage()
    {
        return _language;
    }
    
    public int getMagazineIssueCount()
    {
        return _magazineissuecount;
    }
    
    public String getName()
    {
        return _name;
    }
    
    public int getRealPrice()
    {
        return _realprice;
    }
    
    public String getRealPriceCurrency()
    {
        return _realpricecurrency;
    }
    
    public int getRevision()
    {
        return _revision;
    }
    
    public String getSummary()
    {
        return _summary;
    }

    public List<AutoSubscriptionsInfo> getSubListAutoSubscriptionsInfo()
    {
        return _sublistAutoSubscriptionsinfo;
    }

    public BookInfo getLatestIssueInfo()
    {
        return _latestissueinfo;
    }

    public List<AutoSubscriptionsInfo> getSubListSubscriptions()
    {
        return _sublistsubscriptions;
    }
    
    /**
     * Builds the older melnevex.lib.data.MagazineInfo with only code and name set. No other field is
     * copied, so prices, lists and the latest issue are not carried over.
     */
    public melnevex.lib.data.MagazineInfo parseToOlderMagazineInfo()
    {
    	// Each call builds a new object that keeps no link back to this record.
    	melnevex.lib.data.MagazineInfo magazineInfo=new melnevex.lib.data.MagazineInfo();
    	magazineInfo.setMagazineCode(_code);
    	magazineInfo.setMagazineName(_name);
    	return magazineInfo;
    	
    }

}
