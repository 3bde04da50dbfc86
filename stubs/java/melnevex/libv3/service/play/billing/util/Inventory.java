/*
 * Stand-in for the app's Google Play in-app billing layer (util package; Play billing is a store
 * service that cannot run here). The store listings a query found, by SKU.
 */
package melnevex.libv3.service.play.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }
}
