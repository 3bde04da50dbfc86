/*
 * Stand-in for the app's Google Play purchase screen (Play billing is a store service that cannot
 * run here). Started with the extras "buy_sku", "buy_widget_id" and "buy_type". It answers unpaid:
 * no purchase is made, so it finishes at once with RESULT_CANCELED unless a test listed the SKU as
 * bought with BillingHelper.addPurchase.
 */
package melnevex.libv3.service.play.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sku = getIntent().getStringExtra("buy_sku");
        Bundle owned = new BillingHelper(this, 0).getPurchases();
        boolean bought = sku != null && owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku);
        Intent result = new Intent();
        result.putExtra("buy_sku", sku);
        result.putExtra("buy_widget_id", getIntent().getStringExtra("buy_widget_id"));
        setResult(bought ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }
}
