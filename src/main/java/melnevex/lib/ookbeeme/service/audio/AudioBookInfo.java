/*
 * Describes an audio book or a widget as Jackson reads it from JSON, skipping unknown keys; a
 * widget can nest further AudioBookInfo entries in its widgets list. Besides plain fields, it
 * extracts the trailing path segment or the id query value from linkUrl, and it builds price
 * strings from a PriceInfo object kept beside the raw int price. Several string fields default to
 * empty strings, so a missing JSON key does not leave them null. The last accessors return the
 * widgets list and imageUrl under other names.
 */
package melnevex.lib.ookbeeme.service.audio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import melnevex.lib.data.PriceInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioBookInfo implements Serializable {

    @JsonProperty("id")
    private int id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("authorName")
    private String authorName = "";
    @JsonProperty("category")
    private String category = "";
    @JsonProperty("publisher")
    private String publisher = "";
    @JsonProperty("coverUrl")
    private String coverUrl;
    /**
     * Bound to the JSON key exactly as spelled here, which differs from the key AudioBookDetail
     * reads for its sample URL.
     */
    @JsonProperty("samepleFileUrl")
    private String sampleFileUrl;
    @JsonProperty("format")
    private String format;
    @JsonProperty("language")
    private String language;
    @JsonProperty("isFree")
    private boolean free;
    @JsonProperty("saleDate")
    private String saleDate = "";
    @JsonProperty("price")
    private int price;
    @JsonProperty("description")
    private String description = "";
    @JsonProperty("googlePlayProductId")
    private String googlePlayProductId;
    @JsonProperty("appStoreProductId")
    private String appStoreProductId;
    @JsonProperty("paysBuyProductId")
    private String paysBuyProductId;
    @JsonProperty("title")
    private String title = "";
    @JsonProperty("total")
    private int total;
    @JsonProperty("imageUrl")
    private String imageUrl;
    @JsonProperty("linkUrl")
    private String linkUrl;
    @JsonProperty("navigationHint")
    private String navigationHint;
    /**
     * Starts empty, so a response without a widgets key yields an empty list. getWidgets,
     * getWidgetList, getItems and getAudioItems all return this same list object.
     */
    @JsonProperty("widgets")
    private List<AudioBookInfo> widgets = new ArrayList<AudioBookInfo>();
    @JsonProperty("iconImageUrl")
    private String iconImageUrl;
    @JsonProperty("orderId")
    private int orderId;
    @JsonProperty("type")
    private int type;
    @JsonProperty("widgetsIncluded")
    private boolean widgetsIncluded;
    /**
     * In this class, googlePrice and googleMicroPrice are read only by toString.
     */
    private String googlePrice;
    private double googleMicroPrice;
    /**
     * Package-private and starts as a new PriceInfo, so the price methods meet null only after
     * setPriceInfo(null).
     */
    PriceInfo priceInfo = new PriceInfo();
    @JsonProperty("currency")
    private String currency;

    private boolean activeSample = false;

    public boolean isWidgetsIncluded() {
        return widgetsIncluded;
    }

    public int getType() {
        return type;
    }

    public String getIconImageUrl() {
        return iconImageUrl == null ? "" : iconImageUrl;
    }

    public List<AudioBookInfo> getWidgets() {
        return widgets;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Parses getLinkSegment() as an integer, so a linkUrl ending in /42 gives 42. A segment that
     * is not a number, including the fallback text empty, throws NumberFormatException.
     */
    public int getLinkId() {
        return Integer.valueOf(getLinkSegment());
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getName() {
        return name;
    }

    public String getAuthorName() {
        return authorName;
    }

    public boolean isFree() {
        return free;
    }

    public String getSaleDate() {
        return saleDate;
    }

    public int getPrice2() {
        return price;
    }

    /**
     * Free is checked first. A null PriceInfo or a price of exactly 0 gives N/A. Otherwise the
     * price is formatted to two decimals and the currency is appended, so 2 with USD gives 2.00
     * USD. The raw price field is not used here.
     */
    public String getPriceLabel() {
        if (isFree())
            return "Free";
        else if (getPriceInfo() == null)
            return "N/A";
        else {
            if (getPriceInfo().getPrice() == 0)
                return "N/A";
            else
                return String.format("%.2f", getPriceInfo().getPrice()) + " " + getCurrency();
        }
    }

    /**
     * Follows the same branches as getPriceLabel, but a nonzero price returns
     * PriceInfo.getPriceText() instead of formatting it here.
     */
    public String getPriceText2() {
        if (isFree())
            return "Free";
        else if (getPriceInfo() == null)
            return "N/A";
        else {
            if (getPriceInfo().getPrice() == 0)
                return "N/A";
            else
                return getPriceInfo().getPriceText();
        }
    }


    public String getDescription() {
        return description;
    }

    public List<AudioBookInfo> getWidgetList() {
        return widgets;
    }


    public int getTotal() {
        return total;
    }


    public String getPaysbuyProductId() {
        return paysBuyProductId == null ? "" : paysBuyProductId;
    }

    public String getGooglePlayProductId() {
        return googlePlayProductId == null ? "" : googlePlayProductId;
    }

    public String getTitle() {
        return title;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setActiveSample(boolean activeSample) {
        this.activeSample = activeSample;
    }

    public boolean isActiveSample() {
        return activeSample;
    }

    @JsonProperty("hidden")
    private boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Splits linkUrl on slashes and returns the last piece: a/b/123 gives 123, and a/b/ gives b
     * because split drops trailing empty strings. A null linkUrl, or one made only of slashes,
     * throws inside the try, and the catch keeps the default text empty.
     */
    public String getLinkSegment() {
        String linkSegment = "empty";
        try {
            String[] split = linkUrl.split("/");
            linkSegment = split[split.length - 1];
        } catch (Exception e) {
        }
        return linkSegment;
    }

    public PriceInfo getPriceInfo() {
        return priceInfo;
    }


    public void setPriceInfo(PriceInfo mPriceInfo) {
        this.priceInfo = mPriceInfo;
    }


    @Override
    public String toString() {
        return "ObAudioBookInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", autherName='" + authorName + '\'' +
                ", category='" + category + '\'' +
                ", publisher='" + publisher + '\'' +
                ", coverUrl='" + coverUrl + '\'' +
                ", samepleFileUrl='" + sampleFileUrl + '\'' +
                ", format='" + format + '\'' +
                ", language='" + language + '\'' +
                ", isFree=" + free +
                ", audioSaleDate='" + saleDate + '\'' +
                ", price=" + price +
                ", description='" + description + '\'' +
                ", googlePlayProductId='" + googlePlayProductId + '\'' +
                ", appStoreProductId='" + appStoreProductId + '\'' +
                ", paysbuyProductId='" + paysBuyProductId + '\'' +
                ", title='" + title + '\'' +
                ", total=" + total +
                ", imageUrl='" + imageUrl + '\'' +
                ", linkUrl='" + linkUrl + '\'' +
                ", navigationHint='" + navigationHint + '\'' +
                ", widgets=" + widgets +
                ", iconImageUrl='" + iconImageUrl + '\'' +
                ", orderId=" + orderId +
                ", type=" + type +
                ", widgetsIncluded=" + widgetsIncluded +
                ", googlePrice='" + googlePrice + '\'' +
                ", googleMicroPrice=" + googleMicroPrice +
                ", mPriceInfo=" + priceInfo +
                ", isActiveSample=" + activeSample +
                '}';
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Expects linkUrl to contain ?id= and returns everything after its first occurrence up to the
     * end, so page?id=77&x=1 gives 77&x=1. A null linkUrl throws NullPointerException.
     */
    public String getLinkQueryId() {
        String queryId = getLinkUrl();
        int index = getLinkUrl().indexOf("?id=");
        return queryId.substring(index + "?id=".length(), getLinkUrl().length());
    }

    // The names the callers use.
    public List<AudioBookInfo> getItems() { return getWidgets(); }
    public List<AudioBookInfo> getAudioItems() { return getWidgets(); }
    public String getCoverImageUrl() { return getImageUrl(); }
}
