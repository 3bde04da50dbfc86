/*
 * Holds the detail record of one audio book as Jackson fills it from JSON, skipping keys it does
 * not know, and turns its price data into display strings. Two price sources sit side by side: the
 * raw int price from the JSON, which getPriceLabel uses, and a PriceInfo object set from outside,
 * which getFormattedPrice and getPriceText3 use. The accessors at the end return getAudioID and
 * getSampleFileUrl under other names.
 */
package melnevex.lib.ookbeeme.service.audio;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import melnevex.lib.data.PriceInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioBookDetail {

    @JsonProperty("audioId")
    private int audioId;

    @JsonProperty("author")
    private String author;
    @JsonProperty("category")
    private String category;
    @JsonProperty("publisher")
    private String publisher;
    @JsonProperty("coverUrl")
    private String coverUrl;
    @JsonProperty("sampleFileUrl")
    private String sampleFileUrl;
    @JsonProperty("language")
    private String language;
    /**
     * Read from the JSON key isFree. When true, getFormattedPrice and getPriceText3 return Free
     * whatever the price is.
     */
    @JsonProperty("isFree")
    private boolean free;
    @JsonProperty("saleDate")
    private String saleDate;
    @JsonProperty("price")
    private int price;
    @JsonProperty("description")
    private String description;
    @JsonProperty("googlePlayProductId")
    private String googlePlayProductId;
    @JsonProperty("paysBuyProductId")
    private String paysBuyProductId;
    @JsonProperty("currency")
    private String currency;
    @JsonProperty("country")
    private String country;


    @JsonProperty("widgets")
    private List<AudioBookDetail> widgets = new ArrayList<AudioBookDetail>();

    @JsonProperty("chapter")
    private int chapter;
    @JsonProperty("duration")
    private long duration;
    @JsonProperty("narrator")
    private String narrator;
    @JsonProperty("size")
    private int size;
    @JsonProperty("title")
    private String title;


    @JsonProperty("isbn")
    private String isbn;


    public int getChapter() {
        return chapter;
    }

    public long getDuration() {
        return duration;
    }

    public String getNarrator() {
        return narrator;
    }

    public int getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public int getAudioID() {
        return audioId;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getSampleFileUrl() {
        return sampleFileUrl;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isFree() {
        return free;
    }


    public int getPrice3() {
        return price;
    }

    /**
     * Free is checked first. A null PriceInfo or a price of exactly 0 gives an empty string.
     * Otherwise the price is formatted to two decimals and the currency is appended, so a price of
     * 1.5 with currency USD yields 1.50 USD.
     */
    public String getFormattedPrice() {
        if (isFree())
            return "Free";
        else if (getPriceInfo() == null)
            return "";
        else {
            if (getPriceInfo().getPrice() == 0)
                return "";
            else
                return String.format("%.2f", getPriceInfo().getPrice()) + " " + getCurrency();
        }

    }

    /**
     * Uses the same checks as getFormattedPrice, but a nonzero price returns the text from
     * PriceInfo.getPriceText() instead of formatting it here.
     */
    public String getPriceText3() {
        if (isFree())
            return "Free";
        else if (getPriceInfo() == null)
            return "";
        else {
            if (getPriceInfo().getPrice() == 0)
                return "";
            else
                return getPriceInfo().getPriceText();
        }
    }

    /**
     * Starts as a new PriceInfo, so the null checks in the price methods only matter after
     * setPriceInfo(null).
     */
    private PriceInfo priceInfo = new PriceInfo();

    public PriceInfo getPriceInfo() {
        return priceInfo;
    }

    public void setPriceInfo(PriceInfo mPriceInfo) {
        this.priceInfo = mPriceInfo;
    }

    /**
     * Uses the raw JSON price, not PriceInfo. A value of -1 gives N/A, and any other value is
     * printed as an integer followed by the currency, so 99 with USD gives 99 USD. The free flag
     * is not consulted.
     */
    public String getPriceLabel() {
        String priceStr = "";
        if (getPrice3() == -1) {
            priceStr = "N/A";
        } else {
            priceStr = getPrice3() + " " + getCurrency();
        }
        return priceStr;
    }

    public String getDescription() {
        return description;
    }

    public String getCountry() {
        return country;
    }


    public String getIsbn() {
        return isbn;
    }


    /**
     * Never returns null: a missing product id becomes an empty string.
     */
    public String getGooglePlayProductId() {
        return googlePlayProductId == null ? "" : googlePlayProductId;
    }


    public String getCurrency() {
        return currency;
    }

    public String getPaysBuyProductId() {
        return paysBuyProductId;
    }

    public String getSaleDate() {
        return saleDate;
    }

    // The names the callers use.
    public int getAudioId() { return getAudioID(); }
    public int getId() { return getAudioID(); }
    public String getSampleUrl() { return getSampleFileUrl(); }
}
