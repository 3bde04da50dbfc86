/*
 * Stand-in for the app's Google Play in-app billing helper (Play billing is a store service that
 * cannot run here). It answers unpaid: the store lists no product and the user owns no purchase,
 * so a price query fails as "item unavailable" and the purchase list is empty. A test may list a
 * product or a purchase with listProduct / addPurchase; the app's own checks stay as they are.
 */
package melnevex.libv3.service.play.billing;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.service.play.billing.util.IabHelper;
import melnevex.libv3.service.play.billing.util.IabResult;
import melnevex.libv3.service.play.billing.util.Inventory;
import melnevex.libv3.service.play.billing.util.SkuDetails;

public class BillingHelper {

    private static final Inventory store = new Inventory();
    private static final ArrayList<String> ownedItems = new ArrayList<String>();
    private static final ArrayList<String> ownedData = new ArrayList<String>();
    private static final ArrayList<String> ownedSignatures = new ArrayList<String>();

    private final Activity activity;
    private final int type;
    private SetupListener listener;

    public interface SetupListener {
        void onSetupFinished(int type);

        void onSetupFailed();
    }

    public BillingHelper(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    public static void listProduct(String sku, String price, String priceMicros) {
        store.addSkuDetails(new SkuDetails(sku, price, priceMicros));
    }

    public static void addPurchase(String sku, String purchaseData, String signature) {
        ownedItems.add(sku);
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
    }

    public void setListener(SetupListener listener) {
        this.listener = listener;
    }

    public void startSetup() {
        if (listener != null) {
            listener.onSetupFinished(type);
        }
    }

    public void queryInventory(List<String> skus, IabHelper.QueryInventoryListener queryListener) {
        Inventory inventory = new Inventory();
        IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        for (String sku : skus) {
            if (store.hasDetails(sku)) {
                inventory.addSkuDetails(store.getSkuDetails(sku));
            } else {
                result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku);
            }
        }
        queryListener.onQueryInventoryFinished(result, inventory);
    }

    /** The owned items as Play's getPurchases bundle: parallel item, data and signature lists. */
    public Bundle getPurchases() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", IabHelper.BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(ownedItems));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
        return bundle;
    }

    /** Play's response code: OK when the item was owned (it is no longer), else ITEM_NOT_OWNED. */
    public int consumePurchase(String productId) {
        int index = ownedItems.indexOf(productId);
        if (index < 0) {
            return IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
        ownedItems.remove(index);
        ownedData.remove(index);
        ownedSignatures.remove(index);
        return IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
