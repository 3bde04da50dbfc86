/*
 * Jackson fills the fields through their annotations, and the two non-empty constructors fill them
 * directly. The three setters adjust method, price text and price afterwards. Currency is kept as
 * an int code: convertCurrencyStringToInt maps five ISO codes to 0–4 and any other to -1.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import melnevex.lib.v3.download.adapter.price.PriceItemInfo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Holds the price of one item as sent by the server. It can be turned into
 * melnevex.lib.data.PriceInfo with parseToolderPrice.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceInfo implements Serializable {
    private static final long serialVersionUID = -5281198538521575557L;
    @JsonProperty("Code")                          private         String _code;
    /**
     * _currency is the int code while _currencycode holds text. Only the PriceItemInfo constructor
     * derives a code, and it does so from the subtitle, not from _currencycode.
     */
    @JsonProperty("Currency")                    private        int      _currency;
    /**
     * Neither constructor sets this, so only JSON fills it; getCurrencyCode turns a missing value
     * into "".
     */
    @JsonProperty("CurrencyCode")             private  String _currencycode;
    @JsonProperty("ID")                                private        String _id;
    @JsonProperty("InAppID")                      private        String _inappid;
    @JsonProperty("IsTest")                           private boolean _istest;
    @JsonProperty("Method")                       private        String _method;
    @JsonProperty("Price")                            private        double _price;
    @JsonProperty("PriceText")                    private     String _pricetext;
    @JsonProperty("PurchaseCode")            private       String _purchasecode;
    @JsonProperty("The1CardRewards")     private int _the1cardrewards;

    public PriceInfo(){

    }

    @Override
    public String toString() {
        // Prints every field except _currencycode.
        return "PriceInfo{" +
                "_code='" + _code + '\'' +
                ", _currency=" + _currency +
                ", _id='" + _id + '\'' +
                ", _inappid='" + _inappid + '\'' +
                ", _istest=" + _istest +
                ", _method='" + _method + '\'' +
                ", _price=" + _price +
                ", _pricetext='" + _pricetext + '\'' +
                ", _purchasecode='" + _purchasecode + '\'' +
                ", _the1cardrewards=" + _the1cardrewards +
                '}';
    }

    /**
     * Sets every field except _currencycode, which stays null, so getCurrencyCode returns "" for
     * objects built this way.
     */
    public PriceInfo(String code,
                     int currency,
                     String id,
                     String inAppID,
                     boolean isTest,
                     String method,
                     double price,
                     String priceText,
                     String purchaseCode,
                     int the1CardRewards){

        this._code = code;
        this._currency = currency;
        this._id = id;
        this._inappid = inAppID;
        this._istest = isTest;
        this._method = method;
        this._price = price;
        this._pricetext = priceText;
        this._purchasecode = purchaseCode;
        this._the1cardrewards = the1CardRewards;
    }

    /**
     * Builds a price from a PriceItemInfo for local use. _code, _id, _inappid, _currencycode and
     * _the1cardrewards keep their defaults (null or 0).
     */
    public PriceInfo(PriceItemInfo priceItemInfo ,boolean isTest ,boolean isCover ){
        melnevex.lib.data.PriceInfo data = priceItemInfo.getPriceInfo();
        // This value is always overwritten below by the subtitle-based code, so the data object's
        // currency never survives.
        _currency = data.getCurrency();
        _istest = isTest;
        _method = data.getMethod();
        _price = data.getPrice();

        // isCover decides whether the price text holds the item's cover URL or its description.
        if(isCover)
            _pricetext = priceItemInfo.getCoverUrl();
        else
            _pricetext = priceItemInfo.getDescription();

        _purchasecode = data.getPurchaseCode();

        // The subtitle is read as a currency code: "USD" gives 1 and "EUR" gives 2. A null
        // subtitle gives 0, the same as "THB".
        if (priceItemInfo.getSubtitle() != null) {
            _currency = convertCurrencyStringToInt(priceItemInfo.getSubtitle());
        }else{
            _currency = 0;
        }

        // A null purchase code is replaced by a fixed placeholder, so objects built by this
        // constructor never return null from getPurchaseCode.
        if (_purchasecode == null) {
            _purchasecode = "MockUP PurchaseCode";
        }
    }


    /**
     * Matching is exact and case-sensitive, so "usd" or "Thb" return -1. The only caller passes a
     * non-null subtitle.
     */
    private int convertCurrencyStringToInt(String currencyCode) {
        if (currencyCode.equals("THB")) {
            return 0;
        }else if (currencyCode.equals("USD")) {
            return 1;
        } else if (currencyCode.equals("EUR")) {
            return 2;
        } else if (currencyCode.equals("VND")) {
            return 3;
        } else if (currencyCode.equals("PHP")) {
            return 4;
        } else{
            return -1;
        }
    }

    public String getCode() {
        return _code;
    }

    public int getCurrency() {
        return _currency;
    }

    public String getCurrencyCode() {
        // Returns "" instead of null when the JSON carried no CurrencyCode.
        return _currencycode ==null?"" :_currencycode;
    }

    public String getID() {
        return _id;
    }

    public String getInAppID() {
        return _inappid;
    }

    public boolean getIsTest() {
        return _istest;
    }

    public String getMethod() {
        return _method;
    }

    public double getPrice() {
        return _price;
    }

    public String getPriceText() {
        return _pricetext;
    }

    public String getPurchaseCode() {
        return _purchasecode;
    }

    public int getThe1CardRewards() {
        return _the1cardrewards;
    }




    public void setMethod(String method){

        _method = method;
    }

    public void setPriceText(String text){

        _pricetext = text;
    }


    public void setPrice(double price){

        _price = price;
    }

    /**
     * Returns a new melnevex.lib.data.PriceInfo on each call, copying seven fields; _code, _id,
     * _inappid and _currencycode are not carried over.
     */
    public melnevex.lib.data.PriceInfo parseToolderPrice(){

        melnevex.lib.data.PriceInfo data = new melnevex.lib.data.PriceInfo();
        data.setCurrency(_currency);
        data.setIsTest(_istest);
        data.setMethod(_method);
        data.setPrice(_price);
        data.setPriceText(_pricetext);
        data.setPurchaseCode(_purchasecode);
        data.setThe1CardReward(_the1cardrewards);

        return data;
    }


}
