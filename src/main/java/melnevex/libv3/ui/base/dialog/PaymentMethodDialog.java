/*
 * Shows the cart held in the static AppConfig lists as a frameless dialog: one row per item with
 * its cover, name, currency text and price, and a total line above them. onCreateView inflates the
 * layout, builds the summary and row adapter, attaches the adapter to the list, and then sends an
 * add-to-cart request if sync is on. Removing a row changes AppConfig after a confirmation and
 * then redraws from it, so AppConfig.prices, cartItems, currencyTexts and totalPrice are shared
 * state that every view here reads. Checkout opens a menu built from AppConfig.paymentOptions, and
 * the chosen entry is passed to PurchaseManager.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.SpiceManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PaysbuyRequestInfo;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.cart.CartRequestHolder;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.callback.DismissCallback;
import melnevex.libv3.callback.PageActions;
import melnevex.libv3.older.PurchaseManager;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.utilities.AppContextHolder;

/**
 * Keeps the activity and SpiceManager given to the constructor for dialogs, inflation, requests
 * and PurchaseManager, while strings come from getActivity() once the fragment is attached.
 */
public class PaymentMethodDialog extends DialogFragment {
    private ArrayAdapter<PriceInfo> priceAdapter;
    private ListView priceList;
    private android.support.v4.app.FragmentActivity context;
    private TextView discountText;
    private TextView oldPriceText;
    private View rootView;
    /**
     * The shared loader singleton and the application-wide display options are used for every
     * cover image in the rows.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = MainApplication.getDisplayOptions();

    /**
     * One listener serves several buttons and branches on the clicked view's id: close dismisses
     * this dialog and checkout opens the payment menu.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.removeButton) {
                onRemoveClicked();
            } else if (v.getId() == R.id.closeButton) {
                dismiss();
            } else if (v.getId() == R.id.checkoutButton) {
                showPaymentMethods();
            }
        }
    };

    /**
     * Given to each PurchaseManager as its PageActions listener in startPayment.
     */
    private PageActions paymentListener = new PageActions() {
        @Override
        public void onRetry() {
        }

        @Override
        public void onEmpty() {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onLoadMore() {
        }

        @Override
        public void onRefresh() {
        }
    };
    private SpiceManager spiceManager;

    /**
     * Passed to startPurchase; when PurchaseManager calls onDismiss, this cart dialog closes.
     */
    private DismissCallback refreshListener = new DismissCallback() {
        @Override
        public void onDismiss() {
            dismiss();
        }
    };

    public PaymentMethodDialog(android.support.v4.app.FragmentActivity context, SpiceManager spiceManager) {
        this.context = context;
        this.spiceManager = spiceManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holo themes exist only from API 11 on, so older devices fall back to the plain dialog
        // theme.
        if (Build.VERSION.SDK_INT < 11) {
            setStyle(2, android.R.style.Theme_Dialog);
        } else {
            setStyle(2, android.R.style.Theme_Holo_Light);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.payment_dialog, null, false);
        // initViews must run before bindList, because bindList attaches priceAdapter, which
        // initViews creates; the other way round would pass null to setAdapter.
        initViews();
        bindList();
        requestPrices();

        return rootView;
    }

    private void requestPrices() {
        // With sync off, no request is built or sent.
        if (AppConfig.syncEnabled) {
            String shopfilename;
            // A logged-in user's numeric id, as a string, becomes the name passed with the
            // request; guests pass an empty string.
            if (SessionManager.getInstance().getAccountManager().isLoggedIn()) {
                shopfilename = String.valueOf(SessionManager.getInstance().getAccountManager().getAccount().getProfile().getUserId());
            } else {
                shopfilename = "";
            }

            // A "book" contributes only its code. Any other type contributes its head code and
            // then its code, so the array can be longer than AppConfig.cartItems. The type is compared
            // case-insensitively.
            List<String> codes = new ArrayList();
            for (BookInfo bookInfo : AppConfig.cartItems) {
                if (bookInfo.getType().toLowerCase().equals("book")) {
                    codes.add(bookInfo.getCode());
                } else {
                    codes.add(bookInfo.getHeadCode());
                    codes.add(bookInfo.getCode());
                }
            }

            // The list is copied into an array of its exact size for createAddToCartRequest.
            String[] arrayCodes = codes.toArray(new String[codes.size()]);
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<Object> request =
                    CartRequestHolder.getInstance().getRequest().createAddToCartRequest(arrayCodes, shopfilename);
            executeRequest(request);
        }
    }

    private void executeRequest(com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<Object> request) {
        // Runs on the SpiceManager supplied by the constructor, not one owned by this fragment.
        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener<Object>() {
            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {

            }

            @Override
            public void onRequestSuccess(Object o) {
            }
        });
    }

    private void onRemoveClicked() {
    }

    private String formatPrice(double priceDouble) {
        // The pattern gives exactly two decimals and no grouping, e.g. 12.5 becomes "12.50" and
        // 1234.567 becomes "1234.57".
        DecimalFormat format = new DecimalFormat("0.00");
        return format.format(priceDouble);
    }

    private void initViews() {
        priceList = (ListView) rootView.findViewById(R.id.priceList);
        oldPriceText = (TextView) rootView.findViewById(R.id.totalPriceText);

        // This view holds the "total (n items)" label, and oldPriceText holds the formatted total
        // with its currency.
        discountText = (TextView) rootView.findViewById(R.id.itemCountText);

        int size = AppConfig.prices.size();

        // One item takes the singular unit string and any other count takes the plural; e.g. three
        // items give totalLabel + " (3" + itemsUnit + ") : ".
        if (size == 1) {
            this.discountText.setText(
                    getActivity().getString(R.string.totalLabel) + " (" + String.valueOf(size) + getActivity().getString(R.string.itemUnit)
                            + ") : ");
        } else {
            this.discountText.setText(
                    getActivity().getString(R.string.totalLabel) + " (" + String.valueOf(size) + getActivity().getString(R.string.itemsUnit)
                            + ") : ");
        }

        String txtPrice = formatPrice(AppConfig.totalPrice);
        // This assumes AppConfig.prices is non-empty when the dialog opens. The first price's
        // currency labels the whole total.
        this.oldPriceText.setText(txtPrice + " " + AppConfig.prices.get(0).getCurrencyCode());

        // The close control is an ImageView, and it shares buttonClickListener with the checkout
        // button.
        ImageView payButton = (ImageView) rootView.findViewById(R.id.closeButton);
        payButton.setOnClickListener(buttonClickListener);

        Button methodButton = (Button) rootView.findViewById(R.id.checkoutButton);
        methodButton.setOnClickListener(buttonClickListener);

        // Resource 0 is passed because getView inflates its own row layout, and the count is read
        // from AppConfig.prices rather than the adapter's own list, so rows change only when
        // notifyDataSetChanged runs after AppConfig changes.
        priceAdapter = new ArrayAdapter<PriceInfo>(this.context, 0) {
            @Override
            public int getCount() {
                return AppConfig.prices.size();
            }

            // A row's position indexes AppConfig.cartItems, currencyTexts and prices in parallel, while
            // getCount uses prices alone. The three lists must stay aligned and of equal length,
            // or rows show mismatched data or go out of range.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // A recycled row is reused and only a new one is inflated, so every field below
                // must be set again for the new position.
                if (view == null) {
                    LayoutInflater vi =
                            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.price_list_item, null, true);
                }

                TextView magazineName = (TextView) view.findViewById(R.id.magazineNameText);
                TextView magazinePrice = (TextView) view.findViewById(R.id.priceText);
                TextView cuurencyText = (TextView) view.findViewById(R.id.currencyText);

                ImageView coverImage = (ImageView) view.findViewById(R.id.coverImage);
                magazineName.setText(AppConfig.cartItems.get(position).getMagazineName());
                cuurencyText.setText(AppConfig.currencyTexts.get(position));
                magazinePrice.setText(AppConfig.prices.get(position).getPriceText());
                // The load still pending for a recycled ImageView is cancelled and the old bitmap
                // cleared, so a previous row's cover does not appear while or after this row's
                // cover loads.
                imageLoader.cancelDisplayTask(coverImage);
                coverImage.setImageBitmap(null);

                imageLoader.displayImage(AppConfig.cartItems.get(position).getCoverUrl(),
                        coverImage, displayOptions);

                View removeButton = view.findViewById(R.id.removeButton);
                // Each bind adds a fresh listener that captures this row's position, so a recycled
                // view removes the item it now shows.
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeItem(position);
                    }
                });

                return view;
            }
        };
    }

    /**
     * Asks for confirmation first; only the confirm button removes anything, and cancel leaves the
     * cart unchanged.
     */
    private void removeItem(final int selection) {
        String message = AppContextHolder.getStringRes(getActivity(), R.string.removeItemConfirm);

        DialogHelper.showDialog(this.context, true, "", message,
                getActivity().getString(R.string.confirm),
                getActivity().getString(R.string.cancel), true, true,
                new DialogHelper.PrimaryCallback() {
                    @Override
                    public void onSelected() {
                        // The shared lists change before refreshSummary runs, so the summary and
                        // row count read the cart as it is after the removal.
                        AppConfig.removeItem(selection);
                        refreshSummary();
                    }
                }, new DialogHelper.SecondaryCallback() {
                    @Override
                    public void onSelected() {

            }
        });
    }

    private void refreshSummary() {

        // The size is read again after the removal; this may be zero, unlike when the dialog
        // opens.
        int size = AppConfig.prices.size();

        // An empty cart shows the cartEmpty text and clears the total, so prices.get(0) is never
        // reached on an empty list.
        if (size != 0) {
            if (size == 1) {
                // Here the pieces are joined as totalLabel + "(" + count + " " + unit, e.g. two
                // items give totalLabel + "(2 " + itemsUnit + ") : ".
                this.discountText.setText(getActivity().getString(R.string.totalLabel) + "("
                        + String.valueOf(size) + " "
                        + AppContextHolder.getStringRes(getActivity(), R.string.itemUnit) + ") : ");
            } else {
                this.discountText.setText(getActivity().getString(R.string.totalLabel) + "("
                        + String.valueOf(size) + " "
                        + AppContextHolder.getStringRes(getActivity(), R.string.itemsUnit) + ") : ");
            }

            this.oldPriceText.setText((String.valueOf(formatPrice(AppConfig.totalPrice)) + " " + AppConfig.prices.get(0).getCurrencyCode()));
        } else {
            this.discountText.setText(AppContextHolder.getStringRes(getActivity(), R.string.cartEmpty));
            this.oldPriceText.setText("");
        }

        // The list then calls getCount again on AppConfig.prices and rebinds its visible rows.
        priceAdapter.notifyDataSetChanged();
    }

    private void showPaymentMethods() {
        // An empty cart shows a message instead of the menu, so startPayment only runs when there
        // are prices.
        if (AppConfig.prices.isEmpty()) {
            DialogUtils.showMessage(this.context, AppContextHolder.getStringRes(getActivity(), R.string.cartEmpty), 0);
        } else {
            AppConfig.StorageOption[] storageOptions = AppConfig.paymentOptions;
            // Menu positions match the indexes of AppConfig.paymentOptions, and startPayment
            // relies on that when it reads options by the clicked index.
            ArrayAdapter adapter = new ArrayAdapter<AppConfig.StorageOption>(context, android.R.layout.select_dialog_item, android.R.id.text1, storageOptions) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(android.R.id.text1);

                    // Only options with a nonzero icon resource get a left icon sized 48 by 30 dp;
                    // e.g. at density 2.0 that is 96 by 60 px, and adding 0.5f rounds to the
                    // nearest pixel.
                    if (storageOptions[position].iconRes != 0) {
                        int imageHeight = (int) (30 * context.getResources().getDisplayMetrics().density + 0.5f);
                        int imageWidth = (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);
                        Drawable icon = context.getResources().getDrawable(storageOptions[position].iconRes);
                        // setCompoundDrawables draws with the drawable's own bounds, so they must
                        // be set before the call or the icon has no size.
                        icon.setBounds(0, 0, imageWidth, imageHeight);
                        tv.setCompoundDrawables(icon, null, null, null);
                    }
                    // Without a unit, setTextSize takes scaled pixels, so this is 14 sp.
                    tv.setTextSize(14);
                    tv.setCompoundDrawablePadding((int) (5 * context.getResources().getDisplayMetrics().density + 0.5f));
                    return v;
                }
            };

            AlertDialog.Builder menuBuilder = new AlertDialog.Builder(context);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View resourceTitle = layoutInflater.inflate(R.layout.payment_method_title, null);
            TextView tv = (TextView) resourceTitle.findViewById(R.id.titleText);

            // The largeScreen flag selects a 14 sp title; otherwise it is 10 sp.
            if (!AppConfig.largeScreen) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            } else {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }

            String message = AppContextHolder.getStringRes(getActivity(), R.string.paymentMethodNote);
            // An empty note string hides the title text instead of showing an empty red block.
            if (message.equals("")) {
                tv.setVisibility(View.GONE);
            } else {
                // -65536 is Color.RED as a signed int
                tv.setText(Html.fromHtml("<font color='-65536'>" + message + "</font>"));
                // These padding values are raw pixels and do not scale with screen density.
                tv.setPadding(30, 30, 30, 30);
                tv.setVisibility(View.VISIBLE);
            }

            menuBuilder.setCustomTitle(resourceTitle);
            menuBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the clicked menu position, and it indexes AppConfig.paymentOptions
                    // in startPayment.
                    startPayment(which);
                }
            });
            menuBuilder.create().show();
        }
    }

    // Maps the chosen payment type code to the matching Paysbuy method.
    private void startPayment(int id) {
        // A new PurchaseManager is made on each selection and given this dialog's paymentListener
        // and SpiceManager.
        int paymentType = AppConfig.paymentOptions[id].paymentType;
        PurchaseManager purchaseManager = new PurchaseManager(this.context, spiceManager);
        purchaseManager.setPurchaseListener(paymentListener);

        // Credit card goes with 32, 64, 128, 160 and 176; counter service with 16 and 48; PayPal
        // with 144; smart airtime with 80, 96 and 112. Any other code starts no purchase.
        if (paymentType == 32) {
            purchaseManager.startPurchase(paymentType,
                    melnevex.lib.data.PaysbuyRequestInfo.METHOD_CREDIT_CARD, refreshListener);
        } else if (paymentType == 16) {
            purchaseManager.startPurchase(paymentType,
                    melnevex.lib.data.PaysbuyRequestInfo.METHOD_COUNTER_SERVICE,
                    refreshListener);
        } else if (paymentType == 64) {
            purchaseManager.startPurchase(paymentType,
                    PaysbuyRequestInfo.METHOD_CREDIT_CARD,
                    refreshListener);
        } else if (paymentType == 48) {
            purchaseManager.startPurchase(paymentType,
                    PaysbuyRequestInfo.METHOD_COUNTER_SERVICE,
                    refreshListener);
        } else if (paymentType == 144) {
            purchaseManager.startPurchase(paymentType,
                    PaysbuyRequestInfo.METHOD_PAYPAL,
                    refreshListener);
        } else if (paymentType == 80 || paymentType == 96 || paymentType == 112) {
            purchaseManager.startPurchase(paymentType,
                    PaysbuyRequestInfo.METHOD_SMART_AIRTIME,
                    refreshListener);
        } else if (paymentType == 128) {
            purchaseManager.startPurchase(paymentType,
                    PaysbuyRequestInfo.METHOD_CREDIT_CARD,
                    refreshListener);
        } else if (paymentType == 176 || paymentType == 160) {
            purchaseManager.startPurchase(paymentType,
                    PaysbuyRequestInfo.METHOD_CREDIT_CARD,
                    refreshListener);
        }
    }

    private void bindList() {
        // The divider height is in pixels, so it does not scale with density.
        priceList.setAdapter(priceAdapter);
        priceList.setDividerHeight(2);
    }
}
