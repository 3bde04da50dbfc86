package melnevex.lib.ookbeeme.service.audio;

import java.util.ArrayList;
import java.util.List;

import org.a.a.a.i;
import org.a.a.a.m;

import melnevex.lib.data.PriceInfo;

@i(ignoreUnknown = true)
public class AudioBookDetail {

    @m("audioId")
    private int audioId;

    @m("author")
    private String author;
    @m("category")
    private String category;
    @m("publisher")
    private String publisher;
    @m("coverUrl")
    private String coverUrl;
    @m("sampleFileUrl")
    private String sampleFileUrl;
    @m("language")
    private String language;
    @m("isFree")
    private boolean free;
    @m("saleDate")
    private String saleDate;
    @m("price")
    private int price;
    @m("description")
    private String description;
    @m("googlePlayProductId")
    private String googlePlayProductId;
    @m("paysBuyProductId")
    private String paysBuyProductId;
    @m("currency")
    private String currency;
    @m("country")
    private String country;


    @m("widgets")
    private List<AudioBookDetail> widgets = new ArrayList<AudioBookDetail>();

    @m("chapter")
    private int chapter;
    @m("duration")
    private long duration;
    @m("narrator")
    private String narrator;
    @m("size")
    private int size;
    @m("title")
    private String title;


    @m("isbn")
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
     * Follows the same checks as AudioBookInfo.getPriceLabel, except that a missing or zero price
     * gives "" rather than "N/A".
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
     * Starts non-null, so the null branches in the price methods apply only after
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
     * Uses the raw int price, with -1 as the only "N/A" case. A price of 99 with "THB" gives "99
     * THB", 0 gives "0 THB", and a null currency prints "null".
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
     * Null becomes "" here, while getPaysBuyProductId returns null unchanged.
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
}
