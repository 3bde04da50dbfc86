/*
 * Shows a purchase dialog that lists the price options for one item and starts the purchase chosen
 * by the user. One constructor takes a book or magazine issue with member and standard price
 * lists; the other takes a single PriceItemInfo, sets type 4 and builds its own price rows. After
 * onCreateView inflates and binds the views, refreshContent fills the header and calls either
 * buildMagazineList (type 4) or buildPriceList, which set up displayedPrices, priceLabels and
 * purchaseTitles, where each row position indexes into the lists. A buy button then goes to
 * onPurchaseClicked or purchaseItem. These call a server check before BuyActivity, a free-item
 * request or a PurchaseManager, and the outcome opens one of the follow-up dialogs.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import melnevex.lib.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioStatusResponse;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.v3.audio.AudioOfflineManager;
import melnevex.lib.v3.download.adapter.price.PriceItemInfo;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.callback.PageActions;
import melnevex.libv3.older.PurchaseFlowCallback;
import melnevex.libv3.older.PurchaseManager;
import melnevex.libv3.service.play.billing.BuyActivity;
import melnevex.libv3.service.shop.AutoSubscriptionsInfo;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.CanPurchaseProductGooglePlayRequestResult;
import melnevex.libv3.service.shop.MagazineInfo;
import melnevex.libv3.service.shop.MagazineRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.utilities.AppContextHolder;
import melnevex.libv3.utilities.OfflineStorageManager;

public class PriceListDialog extends DialogFragment {
    private final String logTag = "ViewListPriceDialog ";
    /**
     * Shared loader and display options used by refreshContent to load the cover image into
     * coverView.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions = MainApplication.getDisplayOptions();

    private Activity activity;
    /**
     * 4 is set by the item constructor and selects the single-item list. 1 shows the author and
     * buys through purchaseBook. 2 is the only value that can get subscription rows. Any other
     * value buys through purchaseMagazine.
     */
    private int type;
    /**
     * Chooses memberPrices over standardPrices for display, and in addSubscriptionPrices lets
     * every subscription price through, including test prices.
     */
    private boolean isMember;

    /**
     * Set only by the item constructor. When true, an "INAPP" row goes to a server check before
     * BuyActivity instead of to a PurchaseManager.
     */
    private boolean hasInAppProduct;
    /**
     * Source of the subscription offers; when null, addSubscriptionPrices adds nothing.
     */
    private MagazineRequestResult magazineResult;
    /**
     * memberPrices and standardPrices are the two candidate lists; displayedPrices is the one
     * copied from them for the list that is showing, and subscription rows are appended to it.
     */
    private List<PriceInfo> memberPrices = new ArrayList<>(), standardPrices = new ArrayList<>(), displayedPrices = new ArrayList<>();
    /**
     * Row text by position. The position matches displayedPrices only while both lists are filled
     * in the same loop.
     */
    private ArrayList<String> priceLabels = new ArrayList<>();
    /**
     * Title handed to PurchaseManager for the bought row, taken by the same position as
     * displayedPrices.
     */
    private ArrayList<String> purchaseTitles = new ArrayList<>();
    /**
     * Assigned only by the first constructor; the flows of the item constructor use
     * userServiceManager instead.
     */
    private SpiceManager spiceManager;

    /**
     * Only the first entry is read, for the header, the library checks and the dialog messages.
     */
    private List<BookInfo> books = new ArrayList<>();
    /**
     * Holds the one PriceItemInfo of the item constructor; type 4 reads magazines.get(0) for the
     * header and the library key.
     */
    private List<PriceItemInfo> magazines = new ArrayList<>();
    private PriceItemInfo magazine;
    /**
     * Passed to AudioOfflineManager when "listen now" is chosen in showPurchaseSuccessDialog.
     */
    private AudioBookInfo audioInfo;


    /**
     * Handed to each PurchaseManager created here. onRefresh shows the pending dialog, onLoadMore
     * and onError both show the completed-purchase dialog, onEmpty forwards onNetworkError to the
     * listener if one is set, and onRetry does nothing.
     */
    private PageActions purchaseCallback = new PageActions() {
        @Override
        public void onRefresh() {
            showRetryDialog();
        }

        @Override
        public void onLoadMore() {
            showPurchaseDialog();
        }

        @Override
        public void onError() {
            showPurchaseDialog();
        }

        @Override
        public void onEmpty() {
            if (dialogListener != null) {
                dialogListener.onNetworkError();
            }
        }

        @Override
        public void onRetry() {

        }
    };

    /**
     * Number of rows before the subscription rows: positions below it are single-issue rows and
     * the rest are subscriptions. Only buildPriceList sets it.
     */
    private int singleIssueCount;
    /**
     * Set by onPurchaseClicked before buying; showPurchaseDialog reads it to choose the
     * subscription or the single-issue message.
     */
    private boolean isSubscriptionPurchase;
    /**
     * Set when addSubscriptionPrices accepts the latest issue. onPurchaseClicked then reads
     * getSubListSubscriptions rather than getSubListAutoSubscriptionsInfo.
     */
    private boolean hasSubscriptions;

    private View rootView;
    private ListView priceListView;
    private ImageView coverView;
    private TextView titleView;
    private TextView subtitleView;

    /**
     * Copies the caller's lists into this dialog's own lists, so a later add or remove on the
     * caller's list does not change the rows. Both price lists are reordered with the AIS prices
     * first.
     */
    public PriceListDialog(Activity activity, List<BookInfo> books, int type, boolean isMember, MagazineRequestResult magazineResult, List<PriceInfo> memberPrices, List<PriceInfo> standardPrices, SpiceManager spiceManager, FragmentManager fragmentManager) {
        this.activity = activity;
        this.books.clear();
        this.books.addAll(books);
        this.type = type;
        this.isMember = isMember;
        this.magazineResult = magazineResult;
        this.memberPrices.clear();
        this.memberPrices.addAll(sortAisFirst(memberPrices));
        this.standardPrices.clear();
        this.standardPrices.addAll(sortAisFirst(standardPrices));
        this.spiceManager = spiceManager;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Builds both price lists from one item. If the item is free, both lists hold [FREE]. If it is
     * paid, the standard list is [paid] and the member list is [paid, FREE]. With an in-app
     * product, an INAPP row goes in front of each list, e.g. [INAPP, paid, FREE] for a member.
     */
    public PriceListDialog(Activity activity, PriceItemInfo magazineInfo, boolean isMember, ApiSpiceService spiceManager, FragmentManager fragmentManager, AudioBookInfo audioBookInfo, boolean hasInAppItem) {
        this.hasInAppProduct = hasInAppItem;
        this.audioInfo = audioBookInfo;
        standardPrices.clear();
        memberPrices.clear();
        magazines.clear();
        this.type = 4;
        this.activity = activity;
        this.magazines.add(magazineInfo);
        this.isMember = isMember;
        this.userServiceManager = spiceManager;
        this.fragmentManager = fragmentManager;

        this.magazine = magazineInfo;

        if (hasInAppProduct) {
            // The INAPP row is skipped only when the sort index equals the empty string; a null
            // sort index still adds it, because "".equals(null) is false.
            if (!"".equals(magazineInfo.getSortIndex())) {
                PriceInfo inAppPrice = createInAppPrice();
                memberPrices.add(inAppPrice);
                standardPrices.add(inAppPrice);
            }
        }

        if (magazine.isFree()) {
            // createFreePrice makes a new object on each call, so each list holds its own FREE
            // PriceInfo.
            memberPrices.add(createFreePrice());
            standardPrices.add(createFreePrice());
        } else {
            memberPrices.add(new PriceInfo(magazine, isMember, true));
            if (isMember) {
                memberPrices.add(createFreePrice());
            }

            standardPrices.add(new PriceInfo(magazine, isMember, true));
        }

        // The header and the dialog messages read books.get(0), so a BookInfo is filled from the
        // item's getters exactly as they are mapped below.
        BookInfo bookInfo = new BookInfo();
        bookInfo.setMagazineName(magazineInfo.getId());
        bookInfo.setCode(magazineInfo.getPriceValue() + "");
        bookInfo.setAuthor(magazineInfo.getCode());
        bookInfo.setCoverUrl(magazineInfo.getName());
        books.add(bookInfo);
    }

    private ShopViewCallbacks dialogListener;

    /**
     * Receives the results of the dialog; it may be left unset, and some callbacks check it for
     * null before use.
     */
    public void setDialogListener(ShopViewCallbacks dialogListener) {
        this.dialogListener = dialogListener;
    }

    // Prices paid through AIS come first, the rest keep their order after them.
    private List<PriceInfo> sortAisFirst(List<PriceInfo> priceList) {

        // Two passes keep the original order inside each group: methods [WEB, AIS, SMS, AIS]
        // become [AIS, AIS, WEB, SMS].
        List<PriceInfo> temp = new ArrayList<>();
        for (int i = 0; i < priceList.size(); i++) {
            if (priceList.get(i).getMethod().equals("AIS"))
                temp.add(priceList.get(i));
        }

        for (int i = 0; i < priceList.size(); i++) {
            if (!priceList.get(i).getMethod().equals("AIS"))
                temp.add(priceList.get(i));
        }
        return temp;
    }

    private PriceInfo createInAppPrice() {
        // Built from the item's sort index and its price info, with method "INAPP"; purchaseItem
        // and onPurchaseClicked test for that method to choose the server-check path.
        return new PriceInfo(null, 0, null, magazine.getSortIndex(), isMember, "INAPP", magazine.getPriceInfo().getPrice(), magazine.getPriceInfo().getPriceText(), null, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, so this comes
        // first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Small screens get a full-screen dialog; large screens get the fixed size from the
        // dialogWidth and dialogHeight dimensions.
        if (!AppConfig.largeScreen) {
            getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            int width = (int) getActivity().getResources().getDimension(R.dimen.dialogWidth);
            int height = (int) getActivity().getResources().getDimension(R.dimen.dialogHeight);
            getDialog().getWindow().setLayout(width, height);
        }


        // Inflated without a parent and without attaching, because the DialogFragment puts the
        // returned view into the dialog itself.
        rootView = inflater.inflate(R.layout.price_list_dialog, null, false);

        // The views must be bound first, because refreshContent writes to them directly.
        bindViews();
        refreshContent();


        return rootView;
    }


    private void bindViews() {
        coverView = (ImageView) rootView.findViewById(R.id.coverImage);
        titleView = (TextView) rootView.findViewById(R.id.titleText);
        subtitleView = (TextView) rootView.findViewById(R.id.subtitleText);
        priceListView = (ListView) rootView.findViewById(R.id.priceList);
    }

    /**
     * Needs bound views and at least one entry in magazines (type 4) or books (other types), since
     * it reads index 0 without a check. Type 1 shows the author as subtitle; the other non-4 types
     * show the issue name.
     */
    public void refreshContent() {
        if (type == 4) {
            imageLoader.displayImage(magazines.get(0).getName(), coverView, imageOptions);
            subtitleView.setText(magazines.get(0).getId());
            titleView.setText(magazines.get(0).getCode());
            buildMagazineList();
        } else {
            imageLoader.displayImage(books.get(0).getCoverUrl(), coverView, imageOptions);
            titleView.setText(books.get(0).getMagazineName());
            if (type == 1) {
                subtitleView.setText(books.get(0).getAuthor());
            } else {
                subtitleView.setText(books.get(0).getIssueName());
            }
            buildPriceList();
        }
    }

    private PriceInfo selectedPrice;

    /**
     * Holds no items of its own: getCount and getView read the dialog's fields by position.
     */
    private ArrayAdapter<MagazineRequestResult> adapter;

    /**
     * Rebuilds the rows from the member or standard list. When a price is below the print list
     * price, the label shows the saving. For example, list price 120 and price 99 give
     * ceil(21*100/120) = 18, so "Saved 18% (21.00 <code>) off the Cover Price 120.00 <code>". A
     * price at or above the list price gets the plain single-issue label.
     */
    private void buildPriceList() {
        selectedPrice = null;
        priceLabels.clear();
        displayedPrices.clear();
        if (isMember) {
            displayedPrices.addAll(memberPrices);
        } else {
            displayedPrices.addAll(standardPrices);
        }

        float listPrice = books.get(0).getPrintListPrice();
        String issueName = books.get(0).getIssueName();

        for (int j = 0; j < displayedPrices.size(); j++) {
            float price = (float) (displayedPrices.get(j).getPrice());

            String label;
            if (price < listPrice) {
                int savedPercent = calculateSavingPercent(listPrice, price);
                String currencyCode = displayedPrices.get(j).getCurrencyCode();
                label = "Saved " + String.valueOf(savedPercent) + "% (" + String.format("%.02f", listPrice - price) + " " + currencyCode + ") off the Cover Price " + String.format("%.02f", listPrice) + " " + currencyCode;
            } else {
                label = "Single Issue (" + issueName + ")";
            }
            priceLabels.add(label);
            // The purchase title is the single-issue text even when the row label shows a saving.
            purchaseTitles.add("Single Issue (" + issueName + ")");
        }
        // Taken before addSubscriptionPrices appends its rows, so it marks where the subscription
        // rows begin.
        singleIssueCount = displayedPrices.size();
        addSubscriptionPrices();
        adapter = new ArrayAdapter<MagazineRequestResult>(getActivity(), 0) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row view when there is one. Every field set below is set
                // again on each bind, so no stale state carries over from the row's earlier
                // position.
                BookItemView2 card = (BookItemView2) (convertView == null ? new BookItemView2(getContext()) : convertView);
                // Only the last single-issue row shows the loading indicator; all other rows hide
                // it.
                if (position == singleIssueCount - 1) {
                    card.showLoading();
                } else {
                    card.hideLoading();
                }

                card.bindBook(books.get(0));
                card.setPriceText(priceLabels.get(position));
                card.showBadgesForCarrier(displayedPrices.get(position).getMethod());

                PriceInfo temp = displayedPrices.get(position);
                // A zero price shows "FREE" instead of the row's price text.
                if (temp.getPrice() == 0) {
                    card.setStatusText("FREE");
                } else {
                    card.setStatusText(displayedPrices.get(position).getPriceText());
                }

                if (selectedPrice == temp) {
                    card.showDefaultStatus();
                } else if (position < singleIssueCount) {
                    card.showRedStatus();
                    if (OfflineStorageManager.getInstance().isInLibrary(getContext(), type, books.get(0).getCode(), SessionManager.getInstance().getSession().getUser().getProfile().getUserId())) {
                        card.setStatusText(AppContextHolder.getStringRes(getActivity(), R.string.inLibraryLabel));
                    }
                } else {
                    card.showBlueStatus();
                }

                // Set again on each bind so the recycled view captures this row's position.
                card.findViewById(R.id.buyButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only single-issue rows are blocked when the item is in the library;
                        // subscription rows always go on to purchase.
                        if (position < singleIssueCount && OfflineStorageManager.getInstance().isInLibrary(getContext(), type, books.get(0).getCode(), SessionManager.getInstance().getSession().getUser().getProfile().getUserId())) {
                            ShopManager.getInstance().getNavigator().showResultDialog(AppContextHolder.getStringRes(getActivity(), R.string.shelfTab), AppContextHolder.getStringRes(getActivity(), R.string.bookAlreadyInLibrary));
                            dismiss();
                        } else {
                            if (type == 4) {
                                purchaseItem(position);
                            } else {
                                onPurchaseClicked(position);
                            }
                        }
                    }
                });

                return card;
            }

            @Override
            public int getCount() {
                if (type == 4) {
                    return magazines.size();
                } else {
                    return displayedPrices.size();
                }
            }
        };
        // Installs the adapter and clears the selection on a row tap; the purchase itself starts
        // only from the row's buy button.
        adapter.notifyDataSetChanged();
        priceListView.setAdapter(adapter);
        priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedPrice != null) {
                    selectedPrice = null;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Same as buildPriceList but for the single item: list price and prices are cut to int first.
     * For example, quantity 100 and price 79.5 become 100 and 79, giving ceil(21*100/100) = 21 and
     * "Saved 21% (21.00 <code>) ...". No subscription rows are added and singleIssueCount is not
     * set.
     */
    private void buildMagazineList() {
        displayedPrices.clear();
        if (isMember) {
            displayedPrices.addAll(memberPrices);
        } else {
            displayedPrices.addAll(standardPrices);
        }

        int listPrice = magazine.getQuantity();
        // This is the name the item constructor copied from magazineInfo.getId().
        String issueName = books.get(0).getMagazineName();

        for (int j = 0; j < displayedPrices.size(); j++) {
            int price = (int) (displayedPrices.get(j).getPrice());

            String label;
            if (price < listPrice) {
                int savedPercent = calculateSavingPercent((float) listPrice, (float) price);
                String currencyCode = displayedPrices.get(j).getCurrencyCode();
                label = "Saved " + String.valueOf(savedPercent) + "% (" + String.format("%.02f", (float) (listPrice - price)) + " " + currencyCode + ") off the Cover Price " + String.format("%.02f", (float) listPrice) + " " + currencyCode;
            } else {
                label = "Audio Single Issue (" + issueName + ")";
            }
            priceLabels.add(label);
            purchaseTitles.add("Audio Single Issue (" + issueName + ")");
        }

        adapter = new ArrayAdapter<MagazineRequestResult>(getActivity(), 0) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                BookItemView2 card = (BookItemView2) (convertView == null ? new BookItemView2(getContext()) : convertView);

                card.bindBook(books.get(0));
                card.setPriceText(priceLabels.get(position));

                // A row with no payment method is hidden instead of showing carrier badges.
                if (displayedPrices.get(position).getMethod() == null) {
                    card.setVisibility(View.GONE);
                } else {
                    card.showBadgesForCarrier(displayedPrices.get(position).getMethod());
                }

                PriceInfo temp = displayedPrices.get(position);

                // The library is keyed by the item's price text. Once the item is owned, every row
                // shows the audio in-library text instead of its price.
                if (OfflineStorageManager.getInstance().isInLibrary(getContext(), type, magazines.get(0).getPriceText(), SessionManager.getInstance().getSession().getUser().getProfile().getUserId())) {
                    card.setStatusText(AppContextHolder.getStringRes(getActivity(), R.string.audioInLibraryLabel));
                } else {
                    if (temp.getPrice() == 0) {
                        card.setStatusText("FREE");
                    } else {
                        card.setStatusText(displayedPrices.get(position).getPriceText());
                    }
                }

                card.findViewById(R.id.buyButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same ownership check runs again at click time; an owned item shows
                        // the already-in-library result and closes this dialog.
                        if (OfflineStorageManager.getInstance().isInLibrary(getContext(), type, magazines.get(0).getPriceText(), SessionManager.getInstance().getSession().getUser().getProfile().getUserId())) {
                            ShopManager.getInstance().getNavigator().showResultDialog(AppContextHolder.getStringRes(getActivity(), R.string.shelfTab), AppContextHolder.getStringRes(getActivity(), R.string.audioAlreadyInLibrary));
                            dismiss();
                        } else {
                            purchaseItem(position);
                        }
                    }
                });

                return card;
            }

            @Override
            public int getCount() {
                return displayedPrices.size();
            }
        };
        adapter.notifyDataSetChanged();
        priceListView.setAdapter(adapter);
        priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedPrice != null) {
                    selectedPrice = null;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }


    // Subscription offers are only listed for the latest issue of a magazine.
    private void addSubscriptionPrices() {
        // Subscriptions are added only when there is a magazine result, type is 2 and the first
        // book's code equals the latest issue's code. Members get every price. Non-members get
        // only non-test prices whose method equals AppConfig.accountName, except that the
        // "AISWEB_TH" account accepts both "WEB_TH" and "AIS".
        if (magazineResult != null) {
            BookInfo targetBook = books.get(0);
            BookInfo latestIssue = magazineResult.getResult().get(0).getLatestIssueInfo();
            if (type == 2 && targetBook.getCode().equals(latestIssue.getCode())) {
                MagazineInfo currentMagazine = magazineResult.getResult().get(0);
                List<AutoSubscriptionsInfo> subscriptionsInfo = currentMagazine.getSubListSubscriptions();
                int subSize = subscriptionsInfo.size();
                // Set as soon as the issue qualifies, even if the magazine has no subscription
                // entries.
                hasSubscriptions = true;
                // The per-issue cover price of the latest issue; addSubscriptionPrice multiplies
                // it by the issue count of each subscription.
                float listPrice = currentMagazine.getLatestIssueInfo().getPrintListPrice();

                for (int k = 0; k < subSize; k++) {
                    int el2Size = subscriptionsInfo.get(k).getSubListPriceInfo().size();
                    int issueCount = subscriptionsInfo.get(k).getIssueAmount();

                    String carrierCode;
                    carrierCode = AppConfig.accountName;


                    for (int index = 0; index < el2Size; index++) {
                        PriceInfo priceInfo = subscriptionsInfo.get(k).getSubListPriceInfo().get(index);
                        if (isMember) {
                            addSubscriptionPrice(priceInfo, listPrice, issueCount, currentMagazine);
                        } else if (!priceInfo.getIsTest()) {
                            String string = priceInfo.getMethod();
                            if (carrierCode.equals("AISWEB_TH")) {
                                if (string.equals("WEB_TH") || string.equals("AIS")) {
                                    addSubscriptionPrice(priceInfo, listPrice, issueCount, currentMagazine);
                                }
                            } else {
                                if (carrierCode.equals(string)) {
                                    addSubscriptionPrice(priceInfo, listPrice, issueCount, currentMagazine);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends one subscription row to all three lists. For example, list price 50 and 12 issues
     * give a cover total of 600. At price 480 the difference is 120 and the saving is
     * ceil(120*100/600) = 20, so the label reads "12 Issue Subscription\nSaved 20% (120.00 <code>)
     * off the Cover Price 600.00 <code>". A price of zero, or a difference of zero or less, gives
     * just "12 Issue Subscription".
     */
    private void addSubscriptionPrice(PriceInfo priceInfo, float listPrice, int issueCount, MagazineInfo currentMagazine) {
        displayedPrices.add(priceInfo);
        String currencyCode = currentMagazine.getRealPriceCurrency();
        float price = (float) priceInfo.getPrice();
        int savedPercent = calculateSavingPercent(listPrice * issueCount, price);
        float diff = listPrice * issueCount - price;
        String temp;
        if (price == 0 || diff <= 0) {
            temp = String.valueOf(issueCount) + " Issue Subscription";
        } else {
            temp = String.valueOf(issueCount) + " Issue Subscription\nSaved " + String.valueOf(savedPercent) + "% (" + String.format("%.02f", diff) + " " + currencyCode + ") off the Cover Price " + String.format("%.02f", listPrice * issueCount) + " " + currencyCode;
        }
        priceLabels.add(temp);
        purchaseTitles.add(String.valueOf(issueCount) + " Issue Subscription");
    }

    /**
     * Users who are not logged in get the login screen. Otherwise the dialog closes, the ownership
     * check runs, and a PurchaseManager buys the row: a book for type 1, a subscription for a row
     * past singleIssueCount, or a single issue for the rest. An INAPP row instead stops at the
     * Google Play check and keeps the dialog open.
     */
    private void onPurchaseClicked(int position) {
        if (!SessionManager.getInstance().getSession().isLoggedIn()) {
            dismiss();
            Toast.makeText(activity, "Please Login", Toast.LENGTH_SHORT).show();
            ShopManager.getInstance().getNavigator().showLogin();
        } else {
            if (hasInAppProduct) {
                if (hasAlreadyPurchased(position)) {
                    return;
                }
                if ("INAPP".equals(displayedPrices.get(position).getMethod())) {
                    checkGooglePlayPurchase(displayedPrices.get(position).getID(), displayedPrices.get(position).getInAppID());
                    return;
                } else {
                    dismiss();
                }
            } else {
                dismiss();
                // hasAlreadyPurchased may open the already-owned dialog; returning here stops the
                // purchase.
                if (hasAlreadyPurchased(position)) {
                    return;
                }
            }

            PurchaseManager pm = new PurchaseManager(activity, spiceManager);
            pm.setPurchaseListener(purchaseCallback);
            if (type == 1) {
                pm.purchaseBook(displayedPrices.get(position), books.get(0), purchaseTitles.get(position));
            } else {
                if (position > singleIssueCount - 1) {
                    isSubscriptionPurchase = true;
                    List<AutoSubscriptionsInfo> subscriptionInfos;
                    if (hasSubscriptions) {
                        subscriptionInfos = magazineResult.getResult().get(0).getSubListSubscriptions();
                    } else {
                        subscriptionInfos = magazineResult.getResult().get(0).getSubListAutoSubscriptionsInfo();
                    }
                    // Finds the subscription whose price list contains the selected purchase code.
                    // The last match wins, and if nothing matches, index 0 is used.
                    String selectedCode = displayedPrices.get(position).getPurchaseCode();
                    int target = 0;
                    for (int i = 0; i < subscriptionInfos.size(); i++) {
                        int priceSize = subscriptionInfos.get(i).getSubListPriceInfo().size();
                        for (int j = 0; j < priceSize; j++) {
                            if (subscriptionInfos.get(i).getSubListPriceInfo().get(j).getPurchaseCode().equals(selectedCode)) {
                                target = i;
                            }
                        }
                    }
                    pm.purchaseSubscription(displayedPrices.get(position), null, books.get(0), subscriptionInfos.get(target), purchaseTitles.get(position));
                } else {
                    isSubscriptionPurchase = false;
                    pm.purchaseMagazine(displayedPrices.get(position), null, books.get(0), purchaseTitles.get(position));
                }
            }

        }
    }

    /**
     * Shows a non-cancelable loader while the server is asked whether the product in payload can
     * be bought. A result code of 0 opens BuyActivity; any other code shows the server message as
     * a toast if there is one. On failure the error text is shown and the loader is hidden.
     */
    private void checkGooglePlayPurchase(final String id, final String payload) {
        final LoadingDialogHelper dialogHelper = new LoadingDialogHelper(activity);
        dialogHelper.show(false, AppContextHolder.getStringRes(activity, R.string.checkingPurchase));

        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestCanPurhcaseProductGooglePlay(payload);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleCheckResult((CanPurchaseProductGooglePlayRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (spiceException.toString() != null)
                    Toast.makeText(activity, spiceException.toString(), Toast.LENGTH_LONG).show();
                dialogHelper.hide();
            }

            public void handleCheckResult(CanPurchaseProductGooglePlayRequestResult requestResult) {
                dialogHelper.hide();
                if (requestResult != null) {
                    if (requestResult.getResult() != null) {
                        if (requestResult.getResult().getResultCode() == 0) {
                            startBuyActivity(id, payload);
                        } else if (requestResult.getResult().getMessage() != null) {
                            Toast.makeText(activity, requestResult.getResult().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * The payload goes in as the SKU and the id as the widget id, together with the item type. The
     * dialog is dismissed only after the activity has started.
     */
    private void startBuyActivity(String id, String payload) {
        Intent mIntent = new Intent(getActivity(), BuyActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("buy_sku", payload);
        mBundle.putString("buy_widget_id", id);
        mBundle.putInt("buy_type", type);
        mIntent.putExtras(mBundle);
        startActivity(mIntent);
        dismiss();
    }

    /**
     * Asks the purchase service whether the widget can still be bought, using the user token and
     * the app folder. A true data value opens BuyActivity; false means the item is already owned
     * and only shows a toast. Both outcomes hide the loader.
     */
    private void checkLibraryPurchase(final String widgetId, final String payload) {
        final LoadingDialogHelper dialogHelper = new LoadingDialogHelper(activity);
        dialogHelper.show(false, AppContextHolder.getStringRes(getActivity(), R.string.checkingPurchase));

        SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getPurchaseService().canPurchase(SessionManager.getInstance().getSession().getUser().getToken(), AppConfig.appFolderName, widgetId, 2);
        userServiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleAudioStatus((AudioStatusResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Toast.makeText(getActivity(), spiceException.toString(), Toast.LENGTH_LONG).show();
                dialogHelper.hide();
            }

            public void handleAudioStatus(AudioStatusResponse audioStatusResponse) {
                dialogHelper.hide();
                if (audioStatusResponse.getData().isValue()) {
                    startBuyActivity(widgetId, payload);
                } else {
                    Toast.makeText(getActivity(), "You already have this item on your library.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Compares the row's purchase code with AppConfig.prices. On a match it shows the
     * already-owned dialog, which also closes this one. An empty row list always returns false.
     */
    private boolean hasAlreadyPurchased(int position) {
        if (!displayedPrices.isEmpty()) {
            String purchaseCode = displayedPrices.get(position).getPurchaseCode();
            for (int i = 0; i < AppConfig.prices.size(); i++) {
                String tempCode = AppConfig.prices.get(i).getPurchaseCode();
                if (tempCode.equals(purchaseCode)) {
                    showAlreadyOwnedDialog();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Assigned only by the item constructor; the audio, free-item and library-check flows use it.
     */
    private ApiSpiceService userServiceManager;
    /**
     * Used to find the shelf fragment by its tab tag so it can refresh after a purchase.
     */
    private FragmentManager fragmentManager;

    /**
     * The audio flow. An INAPP row goes to the library check and keeps the dialog open; any other
     * row closes the dialog first. A FREE row asks the purchase service to add the item directly.
     * Any other row, if not already owned, is bought through purchaseAudio.
     */
    private void purchaseItem(final int position) {
        if (!SessionManager.getInstance().getSession().isLoggedIn()) {
            dismiss();
            Toast.makeText(activity, "Please Login", Toast.LENGTH_SHORT).show();
            ShopManager.getInstance().getNavigator().showLogin();
        } else {
            if (hasInAppProduct) {
                if ("INAPP".equals(displayedPrices.get(position).getMethod())) {
                    checkLibraryPurchase(String.valueOf(magazine.getPriceValue()), magazine.getSortIndex());
                    return;
                } else {
                    dismiss();
                }
            } else {
                dismiss();
            }

            if (displayedPrices.get(position).getMethod() == "FREE") {
                final LoadingDialogHelper dialogHelper = new LoadingDialogHelper(getActivity());
                dialogHelper.show(false, getString(R.string.addingToLibrary));
                // The session is checked a second time, and the loader is hidden if the user is no
                // longer logged in.
                if (SessionManager.getInstance().getSession().isLoggedIn()) {
                    SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getPurchaseService().getFreeItem(SessionManager.getInstance().getSession().getUser().getToken(), magazine.getPriceText(), 2);
                    userServiceManager.execute(request, new RequestListener() {
                        @Override
                        public void onRequestSuccess(Object o) {
                            handleFreeStatus((AudioStatusResponse) o);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            dialogHelper.hide();
                            Toast.makeText(activity, "Fail to add library", Toast.LENGTH_LONG).show();
                        }

                        public void handleFreeStatus(AudioStatusResponse audioStatusResponse) {
                            dialogHelper.hide();

                            // The free item counts as added only when the response data value is
                            // true; anything else shows the failure toast.
                            if (audioStatusResponse.getData().isValue()) {
                                showPurchaseSuccessDialog();
                            } else {
                                Toast.makeText(activity, "Fail to add library", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    dialogHelper.hide();
                }
            } else {
                if (!hasAlreadyPurchased(position)) {
                    // Built on userServiceManager. Both redemption callbacks and the shared
                    // listener lead to showPurchaseDialog.
                    PurchaseManager pm = new PurchaseManager(activity, userServiceManager);
                    pm.setPurchaseListener(purchaseCallback);
                    pm.setPurchaseCallback(new PurchaseFlowCallback() {
                        @Override
                        public void onMagazineRedeemed() {
                            showPurchaseDialog();
                        }

                        @Override
                        public void onBookRedeemed() {
                            showPurchaseDialog();
                        }
                    });
                    // Buys with a new PriceInfo built from the item and the first purchase title,
                    // whatever row was clicked.
                    pm.purchaseAudio(new PriceInfo(magazine, isMember, true), magazine, purchaseTitles.get(0));
                }
            }
        }
    }

    /**
     * When member features are on, the recommended shelf is refreshed first. Close forwards
     * onNetworkError to the listener; "listen now" opens the audio book through
     * AudioOfflineManager.
     */
    private void showPurchaseSuccessDialog() {
        if (FragmentTabs.memberEnabled) {
            ShelfSyncFragment tempFrag = (ShelfSyncFragment) fragmentManager.findFragmentByTag(AppContextHolder.getStringRes(activity, R.string.shelfTab));
            if (tempFrag != null) {
                tempFrag.updateRecommended();
            }
        }
        Resources res = AppContextHolder.getResourcesFor(getActivity());
        String message = res.getString(R.string.purchaseComplete) + "\n\"" + books.get(0).getMagazineName() + "\" " + res.getString(R.string.addedToLibrary);
        DialogHelper.showDialog(activity, true, res.getString(R.string.purchaseDialogTitle), message,
                res.getString(R.string.close), res.getString(R.string.listenNow), false, true,
                new DialogHelper.PrimaryCallback() {
                    @Override
                    public void onSelected() {
                        if (dialogListener != null) {
                            dialogListener.onNetworkError();
                        }
                    }
                }, new DialogHelper.SecondaryCallback() {
                    @Override
                    public void onSelected() {
                        AudioOfflineManager.openBookFromService(activity, audioInfo, userServiceManager, new MagazineOpenDialog(activity));
                    }
                });
    }

    /**
     * Closes this dialog and shows an already-purchased notice. Resources and the new dialog still
     * come from the activity, so they do not depend on this dialog staying open. "Open library"
     * calls onDataLoaded on the listener.
     */
    private void showAlreadyOwnedDialog() {
        dismiss();
        Resources res = AppContextHolder.getResourcesFor(getActivity());
        String message = "\"" + books.get(0).getMagazineName() + "\"" + res.getString(R.string.alreadyPurchased);
        DialogHelper.showDialog(activity, true, "", message,
                res.getString(R.string.openLibrary), res.getString(R.string.close), true, true, new DialogHelper.PrimaryCallback() {
                    @Override
                    public void onSelected() {
                        dialogListener.onDataLoaded();
                    }
                }, new DialogHelper.SecondaryCallback() {
                    @Override
                    public void onSelected() {
                    }
                });
    }

    /**
     * Same layout as the already-owned dialog, but with the pending-purchase message.
     */
    private void showRetryDialog() {
        dismiss();
        Resources res = AppContextHolder.getResourcesFor(getActivity());
        String message = "\"" + books.get(0).getMagazineName() + "\"" + res.getString(R.string.purchasePending);
        DialogHelper.showDialog(activity, true, "", message,
                res.getString(R.string.openLibrary), res.getString(R.string.close), true, true, new DialogHelper.PrimaryCallback() {
                    @Override
                    public void onSelected() {
                        dialogListener.onDataLoaded();
                    }
                }, new DialogHelper.SecondaryCallback() {
                    @Override
                    public void onSelected() {
                    }
                });
    }


    /**
     * When member features are on, the shelf refreshes the tab that matches the type: the first
     * tab for 1, the second for 2, and the recommended list otherwise. A subscription marks the
     * current user's subscriptions as not loaded and names the magazine; a single purchase names
     * the issue.
     */
    private void showPurchaseDialog() {
        if (FragmentTabs.memberEnabled) {
            ShelfSyncFragment tempFrag = (ShelfSyncFragment) fragmentManager.findFragmentByTag(AppContextHolder.getStringRes(activity, R.string.shelfTab));
            if (tempFrag != null) {
                if (type == 1) {
                    tempFrag.pauseFirstTab();
                } else if (type == 2) {
                    tempFrag.pauseSecondTab();
                } else {
                    tempFrag.updateRecommended();
                }
            }
        }
        dismiss();
        Resources res = AppContextHolder.getResourcesFor(getActivity());
        String message;
        if (isSubscriptionPurchase) {
            AppSession.getInstance().getCurrentUser().setSubscriptionsLoaded(false);
            message = res.getString(R.string.purchaseComplete) + "\n" + res.getString(R.string.subscribedTo) + "\"" + books.get(0).getMagazineName() + "\"." + res.getString(R.string.subscriptionNote);
        } else {
            message = res.getString(R.string.purchaseComplete) + "\n\"" + books.get(0).getIssueName() + "\" " + res.getString(R.string.addedToLibrary);
        }
        DialogHelper.showDialog(activity, true, res.getString(R.string.purchaseDialogTitle), message,
                res.getString(R.string.close), res.getString(R.string.readNow), false, true,
                new DialogHelper.PrimaryCallback() {
                    @Override
                    public void onSelected() {
                        if (dialogListener != null) {
                            dialogListener.onNetworkError();
                        }
                    }
                }, new DialogHelper.SecondaryCallback() {
                    @Override
                    public void onSelected() {
                        // "Read now" notifies the listener the same way as close, then builds a
                        // MagazineOpenDialog for the first book and the current type.
                        if (dialogListener != null) {
                            dialogListener.onNetworkError();
                        }
                        MagazineOpenDialog progressDialog = new MagazineOpenDialog(activity, getActivity(), "Opening please wait...", books, type);
                        progressDialog.setCanceledOnTouchOutside(false);
                    }
                });
    }


    /**
     * Rounds up: list price 30 and price 20 give ceil(33.33) = 34. A list price of zero gives a
     * non-finite quotient, and the int cast turns NaN into 0 and infinities into the int limits.
     */
    private int calculateSavingPercent(float listPrice, float price) {
        return (int) (Math.ceil((listPrice - price) * 100f / listPrice));
    }

    /**
     * Copies the item's price and overrides method, text and amount. Method "FREE" is what
     * purchaseItem tests for, and price 0 makes the row show "FREE".
     */
    private PriceInfo createFreePrice() {
        PriceInfo temp = new PriceInfo(magazine, isMember, true);
        temp.setMethod("FREE");
        temp.setPriceText("Free");
        temp.setPrice(0.0);
        return temp;
    }
}
