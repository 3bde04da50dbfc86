/*
 * Holds one auto-renewing subscription offer read from JSON, with unknown keys ignored. Its Prices
 * list feeds every price lookup. The two WEB_TH getters cache their last match in fields. The two
 * list filters each clear and refill their own reused list, so a second call to the same filter
 * changes the list returned by the first. parseToOlderSubscription copies a subset of the fields
 * into the older SubscriptionInfo model.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.SubscriptionInfo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown  =true)
public class AutoSubscriptionsInfo implements Serializable {
	private static final long serialVersionUID = 210627168692294002L;
    /**
     * The constant's equals is called with the price's method as argument, so a price whose method
     * is null fails the match instead of throwing.
     */
    private final static String VIEWPRICE_WEBTH    = "WEB_TH";

	@JsonProperty("Code")
	private String _code;
	
	@JsonProperty("Description")
	private String _description;

    /**
     * Not bound to a JSON key here; only getViewPriceText_WEB_TH assigns it, so it keeps the last
     * WEB_TH text found.
     */
    private String _viewpricetxt;
    /**
     * Assigned only by getViewPrice_WEB_TH, and stays 0.0 until a WEB_TH price has been seen.
     */
    private double _viewprice;

    @JsonProperty("IssueAmount")
    private int _issueamount;
    
    @JsonProperty("PromoIssueAmount")
    private int _promoissueamount;
    
    @JsonProperty("PromotionString")
    private String _promotionstring;
    
    @JsonProperty("AutoRenewalPeriod")
    private int _autorenewalperiod;
    
    @JsonProperty("Prices")
    private List<PriceInfo> _prices = new ArrayList<PriceInfo>();

    /**
     * Result list of getSubListPricesByMethod, reused across calls rather than allocated each
     * time.
     */
    private List<PriceInfo> viewpricetxtlist = new ArrayList<PriceInfo>();
    /**
     * Result list of getSubListPricesForNonUsertest, reused across calls.
     */
    private List<PriceInfo> usertestpricelist = new ArrayList<PriceInfo>();

    /**
     * GETTER
     */
    public int getAutoRenewalPeriod() {
    	return _autorenewalperiod;
    }
    
    public String getCode() {
    	return _code;
    }
    
    public String getDescription() {
    	return _description;
    }
    
    public int getIssueAmount() {
    	return _issueamount;
    }
    
    public int getPromoIssueAmount() {
    	return _promoissueamount;
    }
    
    public String getPromotionString() {
    	return _promotionstring;
    }
    
    public List<PriceInfo> getSubListPriceInfo() {
    	return _prices;
    }
    /**
     * Returns the text of the first WEB_TH price. With no match, it returns the value cached by an
     * earlier call, or null if none was ever found. A price with a null method is skipped.
     */
    public String getViewPriceText_WEB_TH (){
        // Any exception thrown while scanning, such as a null element in _prices, is swallowed,
        // and the cached text from an earlier call is returned.
        try {
            for (PriceInfo price : _prices) {
                if(VIEWPRICE_WEBTH.equals(price.getMethod())){
                    this._viewpricetxt = price.getPriceText();
                    break;
                }
            }
        }catch (Exception e){

        }

        return _viewpricetxt;
    }
    /**
     * Works like the text lookup. For example, prices [AIS 35.0, WEB_TH 29.0] return 29.0 and
     * cache it. If a later call finds no WEB_TH price, 29.0 is still returned.
     */
    public double getViewPrice_WEB_TH (){
        try {
            for (PriceInfo price : _prices) {
                if(VIEWPRICE_WEBTH.equals(price.getMethod())){
                    this._viewprice = price.getPrice();
                    break;
                }
            }
        }catch (Exception e){

        }

        return _viewprice;
    }


    /**
     * All prices whose method equals the given one.
     */
    public List<PriceInfo> getSubListPricesByMethod(String method) {
        // Clearing empties the list a caller got from an earlier call. Calling with "AIS" and then
        // "WEB_TH" leaves both references holding only the WEB_TH prices.
        if(viewpricetxtlist.size() != 0)
            viewpricetxtlist.clear();
        // Prices with a null method are skipped.
        try {
            for (int i = 0; i < _prices.size(); i++) {
                if (_prices.get(i).getMethod() != null && _prices.get(i).getMethod().equals(method)) {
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
        if (usertestpricelist != null)
            usertestpricelist.clear();
        // Test prices are dropped first, and of the rest only AIS or WEB_TH prices are kept. For
        // [AIS test, AIS, WEB_TH, FREE] the result is [AIS, WEB_TH]. An exception ends the scan
        // and returns what was collected so far.
        try {
            for (int i = 0; i < _prices.size(); i++) {
                if(!_prices.get(i).getIsTest()) {
                    if("AIS".equals(_prices.get(i).getMethod()) || "WEB_TH".equals(_prices.get(i).getMethod())){
                        usertestpricelist.add(_prices.get(i));
                    }
                }
            }
        }catch (Exception e){

        }
        return usertestpricelist;
    }

    /**
     * Converts to the older SubscriptionInfo model.
     */
    public SubscriptionInfo parseToOlderSubscription() {
    	// The renewal period and the price list are not carried over. The promo issue amount goes
    	// into the deal amount.
    	SubscriptionInfo info = new SubscriptionInfo();
    	info.setCode(_code);
    	info.setDealAmount(_promoissueamount);
    	info.setDescription(_description);
    	info.setIssueAmout(_issueamount);
    	info.setPromotionName(_promotionstring);
    	
    	return info;
    }
}
