/*
 * Stand-in for the app's Google Play in-app billing layer (util package; Play billing is a store
 * service that cannot run here). Holds the Play response codes and the inventory-query callback.
 */
package melnevex.libv3.service.play.billing.util;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }
}
