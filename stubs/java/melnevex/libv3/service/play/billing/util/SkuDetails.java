/*
 * Stand-in for the app's Google Play in-app billing layer (util package; Play billing is a store
 * service that cannot run here). A product's store listing: its formatted price and the price in
 * millionths of the currency unit.
 */
package melnevex.libv3.service.play.billing.util;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final String priceMicros;

    public SkuDetails(String sku, String price, String priceMicros) {
        this.sku = sku;
        this.price = price;
        this.priceMicros = priceMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceMicros() {
        return priceMicros;
    }
}
