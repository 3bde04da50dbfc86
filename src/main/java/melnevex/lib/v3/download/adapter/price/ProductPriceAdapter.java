/*
 * Exposes an AudioBookInfo as a PriceItemInfo by forwarding each getter to one product field. The
 * title serves as id, the author name as code and the image URL as name. The link segment serves
 * as both price text and price value, and price2 as quantity. priceText2 serves as the cover URL,
 * the price label as description, the currency as subtitle and the Google Play product id as sort
 * index.
 */
package melnevex.lib.v3.download.adapter.price;

import melnevex.lib.data.PriceInfo;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;

public class ProductPriceAdapter implements PriceItemInfo {

    private AudioBookInfo product;

    public ProductPriceAdapter(AudioBookInfo product) {
        this.product = product;
    }

    @Override
    public String getId() {
        return product.getTitle();
    }

    @Override
    public String getCode() {
        return product.getAuthorName();
    }

    @Override
    public String getName() {
        return product.getImageUrl();
    }

    @Override
    public String getPriceText() {
        // Returned unchanged, so this text is the same string that getPriceValue parses.
        return product.getLinkSegment();
    }

    @Override
    public int getPriceValue() {
        // Parses the link segment as a decimal integer, e.g. "120" gives 120; an empty, null or
        // non-numeric segment throws NumberFormatException.
        return Integer.valueOf(product.getLinkSegment());
    }

    @Override
    public boolean isFree() {
        return product.isFree();
    }

    @Override
    public int getQuantity() {
        return product.getPrice2();
    }

    @Override
    public PriceInfo getPriceInfo() {
        return product.getPriceInfo();
    }

    @Override
    public String getCoverUrl() {
        return product.getPriceText2();
    }

    @Override
    public String getDescription() {
        return product.getPriceLabel();
    }

    @Override
    public String getSubtitle() {
        return product.getCurrency();
    }

    @Override
    public String getSortIndex() {
        return product.getGooglePlayProductId();
    }
}
