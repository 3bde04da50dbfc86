/*
 * Read-only contract for one purchasable item's price listing: identity, display texts, numeric
 * price and quantity, free flag, pricing details and a sort key.
 */
package melnevex.lib.v3.download.adapter.price;

import melnevex.lib.data.PriceInfo;

public interface PriceItemInfo {
    String getId();

    String getCode();

    String getName();

    String getPriceText();

    int getPriceValue();

    boolean isFree();

    int getQuantity();

    PriceInfo getPriceInfo();

    String getCoverUrl();

    String getDescription();

    String getSubtitle();

    String getSortIndex();
}
