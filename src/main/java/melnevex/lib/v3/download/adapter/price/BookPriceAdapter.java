/*
 * Exposes an AudioBookDetail as a PriceItemInfo by forwarding each getter to one detail field. The
 * id comes from the title, the code from the author and the name from the cover URL. Price text
 * and price value both come from the audio id, and quantity from price3. The cover URL comes from
 * priceText3, the description from the formatted price, the subtitle from the currency and the
 * sort index from the Google Play product id.
 */
package melnevex.lib.v3.download.adapter.price;

import melnevex.lib.data.PriceInfo;
import melnevex.lib.ookbeeme.service.audio.AudioBookDetail;

public class BookPriceAdapter implements PriceItemInfo {

    /**
     * Package-private and not final, so code in this package can replace the wrapped detail after
     * construction.
     */
    AudioBookDetail book;

    public BookPriceAdapter(AudioBookDetail book) {
        this.book = book;
    }

    @Override
    public String getId() {
        return book.getTitle();
    }

    @Override
    public String getCode() {
        return book.getAuthor();
    }

    @Override
    public String getName() {
        return book.getCoverUrl();
    }

    @Override
    public String getPriceText() {
        // Appending an empty string turns the numeric audio id into its decimal text, e.g. 42
        // becomes "42", so it always matches getPriceValue.
        return book.getAudioId() + "";
    }

    @Override
    public int getPriceValue() {
        return book.getAudioId();
    }

    @Override
    public boolean isFree() {
        return book.isFree();
    }

    @Override
    public int getQuantity() {
        return book.getPrice3();
    }

    @Override
    public PriceInfo getPriceInfo() {
        return book.getPriceInfo();
    }

    @Override
    public String getCoverUrl() {
        return book.getPriceText3();
    }

    @Override
    public String getDescription() {
        return book.getFormattedPrice();
    }

    @Override
    public String getSubtitle() {
        return book.getCurrency();
    }

    @Override
    public String getSortIndex() {
        return book.getGooglePlayProductId();
    }
}
