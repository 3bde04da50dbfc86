/*
 * Shows the user's in-app purchases in a list, checks each one with a remote service and consumes
 * it in billing. Pressing the connect button with a logged-in session sets up the BillingHelper
 * once. loadPurchases then rebuilds the shared purchaseItems list from the billing bundle and
 * starts one asynchronous verifyPurchase request per row. Each successful reply marks its row
 * consumed, turning its spinner into a consumed label; a long press on an unverified row asks the
 * user to consume it by hand and removes the row on success. The adapter reads purchaseItems
 * directly, so every change to that list is followed by notifyDataSetChanged, and the view tree is
 * built once and kept in the container field.
 */
package melnevex.libv3.ui.base.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.ObjectResponse;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.util.DeviceUtils;
import melnevex.libv3.R;
import melnevex.libv3.service.play.billing.BillingHelper;

public class InAppPurchaseFragment extends Fragment
{
    private View rootView;
    /**
     * Wrapper around rootView; once non-null, onCreateView returns this same view instead of
     * inflating again.
     */
    private FrameLayout container;

    /**
     * Runs the verification requests; it comes from the constructor and must be non-null by the
     * time verifyPurchase runs.
     */
    private com.octo.android.robospice.SpiceManager spiceManager;
    /**
     * Created lazily by connectBilling and null until the connect button is pressed with a
     * logged-in session; loadPurchases and consumeItem both call into it.
     */
    private BillingHelper billingService;
    private ProgressDialog progressDialog;

    private ListView listView;
    /**
     * Backing list shared with the adapter; its rows are indexed the same way as the three lists
     * in the billing bundle.
     */
    private ArrayList<PurchaseItem> purchaseItems = new ArrayList<PurchaseItem>();
    private ArrayAdapter<PurchaseItem> adapter;

    public InAppPurchaseFragment(com.octo.android.robospice.SpiceManager spiceManager)
    {
        this.spiceManager = spiceManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built here because getActivity is available once onCreate runs; connectBilling shows it
        // later.
        initProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.container == null) {
            rootView = inflater.inflate(R.layout.fragment_in_app_purchase, container, false);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            this.container = new FrameLayout(getActivity());
            this.container.setLayoutParams(lp);

            // 8 dp is converted to pixels for the current screen, e.g. 16 px at density 2.0, and
            // used as the margin on every side.
            float dp2 = 8;
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp2, getResources().getDisplayMetrics());
            lp.setMargins(padding, padding, padding, padding);
            rootView.setLayoutParams(lp);
            rootView.setBackgroundResource(R.drawable.bg_fragment);

            // Must run before the first connect click, since loadPurchases and consumeItem use the
            // adapter created here.
            setupListView(rootView);

            this.container.addView(rootView);
            return this.container;
        } else {
            // Reuse the existing view, detaching it from its previous parent if still attached
            ViewGroup parent = (ViewGroup) this.container.getParent();
            // A view can have only one parent, so the cached container is removed from its old one
            // before it is returned for reattachment.
            if (parent != null) {
                parent.removeView(this.container);
            }
            return this.container;
        }
    }

    private void setupListView(View container)
    {
        listView = (ListView) container.findViewById(R.id.purchase_list);

        // Resource id 0 is never inflated, because getView below builds each row from
        // item_in_app_purchase itself.
        adapter = new ArrayAdapter<PurchaseItem>(getActivity(), 0, this.purchaseItems) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final PurchaseItem item = purchaseItems.get(position);

                View view = convertView;
                if(view == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.item_in_app_purchase, null, true);
                }

                TextView productId = (TextView) view.findViewById(R.id.txt_product_id);
                productId.setText(item.productId);

                TextView container = (TextView) view.findViewById(R.id.txt_consumed);
                ProgressBar loader = (ProgressBar) view.findViewById(R.id.progress_verify);
                // Both branches set both views because a recycled row keeps the visibility left by
                // its previous item.
                if (item.consumed) {
                    container.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.INVISIBLE);
                } else {
                    container.setVisibility(View.INVISIBLE);
                    loader.setVisibility(View.VISIBLE);
                }

                return view;
            }

            @Override
            public int getCount()
            {
                // Counted from the same list that getView reads, so the row count and the rows
                // agree.
                return purchaseItems.size();
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long click unhandled as far as the list is concerned.
                consumeItem(position);

                return false;
            }
        });

        Button connectBtn = (Button) container.findViewById(R.id.btn_connect);
        // The shared clickListener checks the view id, so only btn_connect triggers billing.
        connectBtn.setOnClickListener(clickListener);
    }

    private void consumeItem(final int index)
    {
        // Rows already marked consumed by verification are ignored, so only pending rows can be
        // consumed by hand.
        if (!purchaseItems.get(index).consumed)
        {
            SessionManager.getInstance().getSession().getUser().isLoggedIn();
            DialogHelper.showDialog(getActivity(), true, "", "Make this item to consumable purchases ?", "OK", "Cancel", true, true, new DialogHelper.PrimaryCallback() {
                @Override
                public void onSelected() {
                    int result = billingService.consumePurchase(purchaseItems.get(index).productId);
                    // A result of 0 counts as success; the row at the index captured at long-press
                    // time is then removed and the list redrawn.
                    if (result == 0) {
                        Toast.makeText(getActivity(), "Consumable success.", Toast.LENGTH_SHORT).show();

                        purchaseItems.remove(index);
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getActivity(), "Consumable not success.", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new DialogHelper.SecondaryCallback() {
                @Override
                public void onSelected() {

                }
            });
        }
    }

    private void initProgressDialog()
    {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading. Please wait...");
        progressDialog.setIndeterminate(true);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a logged-in session the click does nothing.
            if (v.getId() == R.id.btn_connect) {
                boolean isLogin = SessionManager.getInstance().getSession().isLoggedIn();
                if (isLogin) {
                    connectBilling();
                }
            }
        }
    };

    private void connectBilling()
    {
        // After the first setup, further clicks skip setup and only reload the purchases.
        if (billingService != null) {
            loadPurchases();
        } else {
            // The dialog stays up until the helper reports that setup has finished, and that
            // callback then loads the purchases.
            progressDialog.show();

            billingService = new BillingHelper(getActivity(), 0);
            billingService.setListener(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(int setupResult) {
                    progressDialog.dismiss();

                    loadPurchases();
                }

                @Override
                public void onSetupFailed() {

                }
            });
            // setListener comes before startSetup so that the finish callback is in place when
            // setup completes.
            billingService.startSetup();
        }
    }

    private void loadPurchases()
    {
        // Without a network connection nothing is loaded and the current rows stay as they are.
        if (!DeviceUtils.isNetworkAvailable(getActivity()))
        {
            Toast.makeText(getActivity(), "No network connection.", Toast.LENGTH_SHORT).show();
        }
        else
        {
            TextView emptyTextView = (TextView) rootView.findViewById(R.id.txt_empty);
            // Hidden first and shown again only when the bundle holds no purchases.
            emptyTextView.setVisibility(View.INVISIBLE);

            Bundle bundle = billingService.getPurchases();

            // The three lists are parallel: entry i of each describes the same purchase, and the
            // loop below reads all three by the same index.
            final ArrayList<String> purchaseItemList = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            final ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            final ArrayList<String> dataSignatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            // Clearing first makes repeated connect clicks replace the rows instead of adding
            // duplicates; every row starts unconsumed and shows its spinner.
            purchaseItems.clear();
            for (String productId : purchaseItemList) {
                PurchaseItem item = new PurchaseItem(productId, false);
                purchaseItems.add(item);
            }
            adapter.notifyDataSetChanged();

            if (purchaseItems.size() != 0)
            {
                for (int i = 0; i < bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size(); i++)
                {
                    // Audio products use provider type 4, everything else type 1
                    int providerType = (purchaseItemList.get(i).contains("audio")) ? 4 : 1;
                    // For example, a product id containing "audio" gets type 4 and so the prefix
                    // "au", and any other id gets type 1 and "ob"; i is passed on so the reply
                    // marks the right row.
                    verifyPurchase(i, providerType, purchaseItemList.get(i), purchaseDataList.get(i), dataSignatureList.get(i));
                }
            }
            else
            {
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps provider type to a product prefix: 1 gives "ob", 4 gives "au", and any other value
     * gives an empty prefix. On a successful reply, the row is marked consumed, the purchase is
     * consumed in billing and melnevex.lib.config.AppConfig.purchaseVerified is set.
     */
    private void verifyPurchase(final int index, int providerType, final String productId, String purchaseData, String signatureData)
    {
        String productPrefix = "";
        if (providerType == 1) {
            productPrefix = "ob";
        } else if (providerType == 4) {
            productPrefix = "au";
        }

        // The session's data service builds the request from the signed purchase data and the
        // prefix; it runs asynchronously, so the listener fires after loadPurchases has returned.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getDataService().createVerifyRequest(purchaseData, signatureData, productPrefix);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResponse((ObjectResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {

            }

            public void handleResponse(ObjectResponse object)
            {
                if (object.isSuccess()) {
                    // This guard skips the row update when the list has been emptied in the
                    // meantime.
                    if (purchaseItems.size() != 0) {
                        purchaseItems.get(index).consumed = true;

                        adapter.notifyDataSetChanged();
                    }

                    // The purchase is consumed in billing only after the server has accepted it.
                    int result = billingService.consumePurchase(productId);
                    if (result == 0) {

                    }

                    melnevex.lib.config.AppConfig.purchaseVerified = true;
                } else {
                    // On a rejected reply the server's own error message appears as a toast, and
                    // the row keeps its spinner.
                    Toast.makeText(getActivity(), object.getError().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Row model; consumed starts false in loadPurchases and is set to true by a successful
     * verification.
     */
    private class PurchaseItem
    {
        private String productId;
        private boolean consumed;

        private PurchaseItem(String productId, boolean consumed) {
            this.productId = productId;
            this.consumed = consumed;
        }
    }
}
