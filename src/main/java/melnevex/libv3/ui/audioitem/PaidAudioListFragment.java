/*
 * Shows audio books in a paged grid, attaches prices to them, and plays short samples through a
 * shared MediaPlayer. Lists come from widget URLs: onStartLoad, onQueryChanged and the type and
 * sort toggles reload through loadWidgetUrl, and scrolling to the end appends pages through
 * loadMorePage. Every load passes its items to fetchPrices, which groups items by product code in
 * priceMap and refreshes the adapter once prices arrive. Tapping an item's sample runs loadSample,
 * then preparePlayer, then the prepared listener, while the background music service is paused.
 * The fields currentItem, sampleInfo and resumeAfterSample carry that state until stopPlayback or
 * the completion listener ends the sample.
 */
package melnevex.libv3.ui.audioitem;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioBookDetail;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioDetailResponse;
import melnevex.lib.ookbeeme.service.audio.AudioService;
import melnevex.lib.ookbeeme.service.audio.AudioStatusResponse;
import melnevex.lib.v3.audio.AudioOfflineManager;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.download.adapter.price.ProductPriceAdapter;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.service.audio.AudioPriceService;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.audiobook.AudioBookActionListener;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.dialog.MagazineOpenDialog;
import melnevex.libv3.ui.base.dialog.PaymentMethodDialog;
import melnevex.libv3.ui.base.dialog.PriceListDialog;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.common.DropdownGridFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.topseller.TopSellerPopup;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.MediaPlayerManager;
import melnevex.libv3.utilities.OfflineStorageManager;
import melnevex.libv3.utilities.ShopActionHelper;

public class PaidAudioListFragment extends DropdownGridFragment<AudioBookInfo> {
    /**
     * Item whose sample is playing or loading; its active-sample flag is what stopPlayback and
     * onBookSelected check to decide whether a sample is in progress.
     */
    private AudioBookInfo currentItem;
    /**
     * Filled by loadLibraryWidgets and handed to the top-seller popup on every onViewClicked;
     * stays an empty list until that request succeeds.
     */
    private List<AudioBookInfo> topSellerItems = new ArrayList<>();

    /**
     * Resolved once from the session singleton when the fragment is built; loadSample uses it only
     * to build the audio detail request.
     */
    private AudioService sampleService = SessionManager.getInstance().getService().getAudioService();
    private boolean sampleReady = false;
    /**
     * Detail of the last fetched sample. onBookSelected reuses it when its audio id equals the
     * selected link id, which skips another network fetch.
     */
    private AudioBookDetail sampleInfo;

    /**
     * Maps a product code to every item carrying that code. fetchPrices appends to these lists and
     * nothing here clears them, so an item passed in twice is listed twice and gets its price
     * applied twice.
     */
    private Map<String, List<AudioBookInfo>> priceMap = new HashMap<>();
    /**
     * Built without an explicit Looper, so it posts to the looper of the thread that created the
     * fragment; applyPrices uses it to refresh the adapter.
     */
    private Handler mainHandler = new Handler();
    private String logTag = "AudioCategoriesMainSortItem ";
    /**
     * Set in the prepared listener to whether the music service was playing before the sample
     * paused it; stopPlayback and the completion listener restart the service when it is true.
     */
    private boolean resumeAfterSample = false;

    /**
     * Second request manager, used for opening books offline and for the price list dialog;
     * cancelListener drains it as well as the inherited spiceManager.
     */
    private ApiSpiceService audioSpiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);

    /**
     * Attached only to the loading dialog shown by loadSample. Cancelling that dialog stops any
     * sample and drops queued requests on both managers; the pending-count checks skip the cancel
     * call when a queue is empty.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            stopPlayback();
            if (spiceManager.getPendingRequestCount() > 0)
                spiceManager.cancelAllRequests();
            if (audioSpiceManager.getPendingRequestCount() > 0)
                audioSpiceManager.cancelAllRequests();
        }
    };
    /**
     * Stays -1 until an item action runs. Each handler writes its code before building a
     * ShopActionHelper, which receives the value as its third argument.
     */
    private int actionType = -1;

    public PaidAudioListFragment(int type, FragmentCallback callback) {
        super(type, callback);
    }

    @Override
    protected void onStartLoad() {
        // The top-seller list is fetched only when not refreshing, while the grid is always
        // reloaded from the paid listing at offset path "/0".
        if (!isRefreshing) loadLibraryWidgets();
        loadWidgetUrl(AppConfig.audioWidgetUrl + "/0/paid");
    }

    @Override
    protected void onInitView() {
        // The adapter is built with resource 0 because getView creates its own views. It reads
        // from the inherited items list rather than its own storage, which is why getCount is
        // overridden too.
        adapter = new ArrayAdapter<AudioBookInfo>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                AudioItemView itemView = (AudioItemView) convertView;
                // A recycled view is reused by casting, so the grid must only ever hold
                // AudioItemView instances created here.
                itemView = itemView == null ? new AudioItemView(getContext(), spiceManager, itemActionListener, tabType) : itemView;

                itemView.bind(items.get(position));
                itemView.setPosition(position);

                // The slide direction follows scrolling: loadedPage holds the last animated
                // position, so going from 5 to 6 slides in from the right and going back to 4
                // slides in from the left. The SDK check leaves out API level 10 and lower.
                if (!AppConfig.disableListAnimation && Build.VERSION.SDK_INT > 10) {
                    itemView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                            (position > loadedPage) ? R.anim.landing_slide_in_right : R.anim.landing_slide_in_left));
                    loadedPage = position;
                }
                return itemView;
            }

            @Override
            public int getCount() {
                return items.size();
            }
        };

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any playing sample is stopped before leaving for the item's page, so audio does
                // not carry over.
                stopPlayback();
                showAudioItem(
                        items.get(position).getLinkUrl(),
                        items.get(position).getTitle(),
                        items, position);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row is the last item. For example, first 10, visible
                // 10 and total 20 call loadMorePage(20, 20). The non-zero check stops an empty
                // grid (0 + 0 == 0) from triggering, and isLoadingPage stops repeat calls while
                // the user keeps scrolling.
                if (firstVisibleItem + visibleItemCount != 0 &&
                        firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!isLoadingPage) {
                        isLoadingPage = true;
                        loadMorePage(totalItemCount, 20);
                    }
                }
            }
        });

    }

    /**
     * Requests size items starting at offset start from the current paidUrl, so it follows
     * whichever paid or free listing was last loaded.
     */
    private void loadMorePage(int start, int size) {
        isLoadingPage = true;
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidget(
                paidUrl,
                start,
                size);
        spiceManager.execute(request, new RequestListener<ObAudioWidgetCoreRequestResult>() {
            @Override
            public void onRequestSuccess(ObAudioWidgetCoreRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            // An empty page leaves the list untouched. Otherwise the new items are appended and
            // the whole list is passed again to setItems and fetchPrices, so prices are requested
            // for earlier items too.
            public void handleResult(ObAudioWidgetCoreRequestResult result) {
                if (result.getResult().getAudioItems().size() != 0) {
                    items.addAll(result.getResult().getAudioItems());
                    setItems(items);
                    fetchPrices(items);
                }
            }
        });

    }

    /**
     * Loads the first 100 items of url and replaces the grid contents with them; a failed request
     * shows the fetch error toast.
     */
    private void loadWidgetUrl(String url) {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidget(
                url, 0, 100);
        spiceManager.execute(request, new RequestListener<ObAudioWidgetCoreRequestResult>() {
            @Override
            public void onRequestSuccess(ObAudioWidgetCoreRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showFetchError();
            }

            public void handleResult(ObAudioWidgetCoreRequestResult result) {
                if (isResultValid(result)) {
                    dismissDialogs();
                    // The list is replaced, not appended, so a new query or toggle starts the grid
                    // over. Prices are requested before setItems, and applyPrices refreshes the
                    // adapter whenever they arrive.
                    cachedItems = result.getResult().getAudioItems();
                    fetchPrices(cachedItems);
                    setItems(cachedItems);

                    isLoadingMore = true;

                }
            }
        });

    }

    /**
     * Fetches the base audio widget URL without paging, and keeps the result only as the
     * top-seller list for the popup.
     */
    private void loadLibraryWidgets() {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidget(
                AppConfig.audioWidgetUrl);
        spiceManager.execute(request, new RequestListener<ObAudioWidgetCoreRequestResult>() {
            @Override
            public void onRequestSuccess(ObAudioWidgetCoreRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            public void handleResult(ObAudioWidgetCoreRequestResult result) {
                if (isResultValid(result)) {
                    List<AudioBookInfo> items = new ArrayList<AudioBookInfo>();
                    List<AudioBookInfo> itemsTemp = new ArrayList<AudioBookInfo>();
                    // Copies the result into a fresh list, so the popup holds its own list instead
                    // of the response's.
                    items.addAll(0, result.getResult().getAudioItems());
                    setTopSellerItems(items);

                }
            }
        });


    }

    /**
     * Opens the item's widget by its link and title through a router built for this call.
     */
    private void showAudioItem(String linkUrl, String title, List<AudioBookInfo> items, int position) {
        DeepLinkRouter deepLinkRouter = new DeepLinkRouter(getActivity(), spiceManager);
        deepLinkRouter.openAudioWidget(linkUrl, title);
    }

    public void setTopSellerItems(List<AudioBookInfo> items) {
        this.topSellerItems = items;
    }

    /**
     * Returns true when the response carries a result. Otherwise, or when reading it throws (as it
     * does when result itself is null), it shows the error toast and dismisses dialogs, so callers
     * only need to handle the true case.
     */
    private boolean isResultValid(ObAudioWidgetCoreRequestResult result) {
        boolean valid = false;
        try {
            if (result.getResult() != null &&
                    result.getResult() != null)
                valid = true;
            else
                showFetchError();
        } catch (Exception e) {
            showFetchError();
        }
        return valid;
    }

    private void showFetchError() {
        // Shows a long toast and closes any open dialogs, so a loading dialog is never left on
        // screen after a failed load.
        Toast.makeText(getActivity(), "Fetch data error.", Toast.LENGTH_LONG).show();
        dismissDialogs();
    }

    @Override
    protected void onViewClicked(View icon) {
        // The popup is created once, anchored to the first icon clicked, and later clicks reuse
        // it. The sellers are set again on every click so the popup shows the latest top-seller
        // list.
        if (topSellerView == null) {
            topSellerView = new TopSellerPopup(icon, R.layout.top_seller, false);
            topSellerView.setItemClickListener(queryListener);
            topSellerView.setCategoryListener(titleListener);
        }

        topSellerView.setSellers(topSellerItems);
        topSellerView.show2();
    }

    @Override
    protected void onQueryChanged(String query) {
        showLoading();
        // sortIndex 0 selects the paid listing and any other value selects free: query "x" with
        // sortIndex 1 loads "x/free". paidUrl stores the URL either way, so paging and the type
        // and sort toggles work on it.
        if (sortIndex == 0) {
            String url = query + "/paid";
            loadWidgetUrl(url);
            paidUrl = url;
        }
        else {
            String url = query + "/free";
            loadWidgetUrl(url);
            paidUrl = url;
        }
    }

    /**
     * Passed to PriceListDialog in showPlayerDialog. onDataLoaded is the only callback with a
     * body; every other one is empty.
     */
    private ShopViewCallbacks dialogListener = new ShopViewCallbacks() {

        @Override
        public void onBookClicked(BookInfo mainBook, int position) {
        }

        @Override
        public void showMessage(String msg) {

        }

        @Override
        public void onWidgetSelected(WidgetInfo mWidget, int selected) {
        }

        @Override
        public void onRetry() {

        }

        @Override
        public void onClose() {
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBackPressed() {

        }

        @Override
        public void onScrolledToEnd() {

        }

        @Override
        public void onNetworkError() {

        }

        @Override
        public void onEmptyState() {

        }

        @Override
        public void onLinkOpened(String title, String linkurl, int position) {

        }

        @Override
        public void onResume() {
        }

        @Override
        public void onLogin() {

        }

        @Override
        public void onDataLoaded() {
            // Once the price dialog has loaded its data, a payment method dialog opens over it.
            PaymentMethodDialog pmd = new PaymentMethodDialog(getActivity(), spiceManager);
            pmd.show(getFragmentManager(), "");
        }

        @Override
        public void onLogout() {

        }

        @Override
        public void onHelp() {

        }

        @Override
        public void onNext() {

        }

        @Override
        public void onPrevious() {

        }

        @Override
        public void setLoadingVisible(String msg, boolean isVisible) {
        }

        @Override
        public void onItemRangeChanged(int position, int positionStart) {

        }

        @Override
        public void onSettings() {

        }

        @Override
        public void onSearch() {

        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onPageChanged(int prevIndex) {

        }

        @Override
        public void onShelfItemClicked(View view, String title, String linkUrl, int position) {

        }

        @Override
        public void onShelfItemLongClicked(View view, String title, String linkUrl, int position) {

        }

        @Override
        public void onShelfItemMenu(View view, String title, String linkUrl, int position) {
        }

        @Override
        public void onShelfItemFavorite(View view, String title, String linkUrl, int id) {

        }

        @Override
        public void onShelfItemRemoved(View view, String title, String linkUrl, int position) {

        }

        @Override
        public void onShelfItemDownloaded(View view, String title, String linkUrl, int position) {

        }

        @Override
        public void onShelfItemPreview(View view, String title, String linkUrl, int position) {

        }

        @Override
        public void onShelfItemDetails(View view, String title, String linkUrl, int position) {
        }
    };

    /**
     * The helper is built with type 4 and the current actionType, so callers must set actionType
     * before calling this.
     */
    private void openItemDialog(String url) {
        ShopActionHelper actionHelper = new ShopActionHelper(getActivity(), 4, actionType, spiceManager);
        actionHelper.loadAudioWidget(url);
    }

    /**
     * Shared by every AudioItemView the adapter creates. Most handlers set actionType first, so
     * the helpers they build receive the matching code.
     */
    private AudioBookActionListener itemActionListener = new AudioBookActionListener() {
        @Override
        public void onBookClicked(AudioBookInfo MBABook, String title) {
            stopPlayback();
            new DeepLinkRouter(getActivity(), spiceManager).openAudioWidget(MBABook.getLinkUrl(), title);
        }

        @Override
        public void onLabel(String authorUrl, String authorName) {
            stopPlayback();
            new DeepLinkRouter(getActivity(), spiceManager).openDeepLinkWithTitle(authorUrl, authorName);

        }

        @Override
        public void onBookMoved(AudioBookInfo MBABook, String title, AudioBookInfo relatedBook, int position) {
            stopPlayback();
            new DeepLinkRouter(getActivity(), spiceManager).openAudioWidget(MBABook.getLinkUrl(), title);
        }

        @Override
        public void onBookSelected(AudioBookInfo MBABook) {
            // Tapping while a sample is active stops it. Tapping the same item again returns here,
            // so the same button both starts and stops a sample.
            if (currentItem != null && currentItem.isActiveSample()) {
                stopPlayback();
                if (currentItem.getLinkId() == MBABook.getLinkId())
                    return;
            }
            currentItem = MBABook;
            currentItem.setActiveSample(true);
            // Reuses the cached detail when it belongs to this item, so only the player is
            // prepared. This loading dialog has no cancel listener, unlike the one in loadSample.
            if (sampleInfo != null && sampleInfo.getAudioId() == currentItem.getLinkId()) {
                loadingDialog.show(false, "Loading");
                preparePlayer();
            } else {
                loadSample();
            }
        }

        @Override
        public void onDropdownSelected(String url, FilterDropdown btn) {
            // The same item dialog path is used by the category, share, rate and report handlers,
            // each with its own actionType.
            actionType = 3;
            openItemDialog(url);
        }

        @Override
        public void onDropdownItemSelected(String url, FilterDropdown btn, int position) {
            actionType = 4;
            ShopActionHelper helper = new ShopActionHelper(getActivity(), 4, actionType, spiceManager);
            helper.removeFromWishListByUrl(url);
        }

        @Override
        public void onPopupShown(String url, final FilterDropdown btn) {
            // One helper built with type 1 fetches the purchase state for the dropdown button,
            // shares the audio and loads its widget, in that order.
            actionType = 2;
            ShopActionHelper helper = new ShopActionHelper(getActivity(), 1, actionType, spiceManager);
            helper.fetchPurchaseState(url, btn);
            helper.shareAudio(url);
            helper.loadAudioWidget(url);
        }

        @Override
        public void onLibraryClicked(final AudioBookInfo MBABook) {
            actionType = 5;
            // A book already in this user's offline library is opened directly; any other book
            // gets the price list dialog. This needs a logged-in account, because the user id is
            // read from the session.
            if (OfflineStorageManager.getInstance().isInLibrary(getActivity(), 4, MBABook.getLinkSegment(),
                    SessionManager.getInstance().getSession().getAccount().getUser().getUserId())) {
                AudioOfflineManager.openBookFromService(getActivity(), MBABook, audioSpiceManager,
                        new MagazineOpenDialog(getActivity()));
            } else
                showPlayerDialog(MBABook);

        }

        @Override
        public void onCategoryClicked(AudioBookInfo MBABook, String catUrl) {
            actionType = 7;
            openItemDialog(MBABook.getLinkUrl());
        }

        @Override
        public void onShareClicked(AudioBookInfo MBABook) {
            actionType = 8;
            openItemDialog(MBABook.getLinkUrl());
        }

        @Override
        public void onRateClicked(AudioBookInfo MBABook) {
            actionType = 9;
            openItemDialog(MBABook.getLinkUrl());
        }

        @Override
        public void onReportClicked(AudioBookInfo MBABook) {
            actionType = 10;
            openItemDialog(MBABook.getLinkUrl());
        }

        @Override
        public void onFollowClicked(AudioBookInfo MBABook) {
            // The wait dialog is shown before the login check and hidden on every path: not logged
            // in, request failure, and success. This handler leaves actionType unchanged.
            final LoadingDialogHelper helper = new LoadingDialogHelper(getActivity());
            helper.show(false, getString(R.string.please_wait));
            if (SessionManager.getInstance().getSession().isLoggedIn()) {
                com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryService().addToLibrary(
                        SessionManager.getInstance().getSession().getAccount().getUser(),
                        MBABook.getLinkSegment(), 2);
                spiceManager.execute(request, new RequestListener<AudioStatusResponse>() {
                    @Override
                    public void onRequestSuccess(AudioStatusResponse statusResponse) {
                        handleAddResult(statusResponse);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        helper.hide();
                        Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                    }

                    public void handleAddResult(AudioStatusResponse statusResponse) {
                        helper.hide();
                        // Success depends on the value in the response body, not only on the
                        // request finishing; a false value shows the same failure toast as a
                        // network error.
                        if (statusResponse.getData().isValue()) {
                            Toast.makeText(getActivity(), "Added to your library", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                helper.hide();
            }
        }

        @Override
        public void onRemoveClicked(AudioBookInfo MBABook) {
            actionType = 14;
            // Opens the book through the offline manager, the same call the library handler uses
            // for owned books.
            AudioOfflineManager.openBookFromService(getActivity(), MBABook, audioSpiceManager,
                    new MagazineOpenDialog(getActivity()));
        }

        @Override
        public void onMoreClicked(AudioBookInfo MBABook, View imageView) {
            // Delegates to onBookSelected, so the more button follows the same start and stop
            // rules for samples.
            onBookSelected(MBABook);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void showPlayerDialog(AudioBookInfo item) {
        // The subscription flag is passed to the dialog; the listener is set after show, so
        // dialogListener only receives callbacks from that point on.
        boolean subscribed = SessionManager.getInstance().getSession().getAccount().isSubscribed();
        PriceListDialog playerDialog = new PriceListDialog(getActivity(),
                new ProductPriceAdapter(item),
                subscribed,
                audioSpiceManager,
                getActivity().getSupportFragmentManager(),
                item, false);
        playerDialog.show(getFragmentManager(), "");
        playerDialog.setDialogListener(dialogListener);
    }

    /**
     * Collects every non-empty product code and groups the items under it, then sends one price
     * request for all codes. For example, items i1 and i2 with code A and i3 with code B give
     * codes [A, A, B] and map A to [i1, i2] and B to [i3]. Errors are only logged.
     */
    private void fetchPrices(List<AudioBookInfo> books) {
        AudioPriceService priceService = new AudioPriceService(getActivity(), spiceManager);
        final List<PriceInfo> prices = new ArrayList<>();
        ArrayList<String> priceCodes = new ArrayList<>();

        for (AudioBookInfo audio : books) {
            String code = audio.getPaysbuyProductId();
            if (code != null && !code.isEmpty()) {
                priceCodes.add(code);
                List<AudioBookInfo> items = priceMap.get(code);
                if (items == null) {
                    items = new ArrayList<>();
                    priceMap.put(code, items);
                }
                items.add(audio);
                Log.i(logTag, "Mapping : " + code + " \n with : " + audio.getTitle() + " \n and Free value is " + audio.isFree());
            }
        }
        priceService.loadPrices(priceCodes, new AudioPriceService.PriceCallback() {
            @Override
            public void onSuccess(ArrayList<PriceInfo> priceResult) {
                // The list is cleared before adding the results, so only the latest result set is
                // passed to applyPrices.
                prices.clear();
                prices.addAll(priceResult);
                Log.i(logTag, "onRequestPriceSuccess : ");
                applyPrices(prices, priceMap);
            }

            @Override
            public void onError() {
                Log.i(logTag, "onRequestPriceFail");
            }
        });
    }

    private void applyPrices(List<PriceInfo> prices, Map<String, List<AudioBookInfo>> priceMap) {
        // For each returned price, every item mapped to its code gets the parsed price, so items
        // that share a code also share a price.
        for (PriceInfo priceInfo : prices) {
            List<AudioBookInfo> items = priceMap.get(priceInfo.getCode());
            for (AudioBookInfo audio : items) {
                audio.setPriceInfo(priceInfo.parseToolderPrice());
                Log.i(logTag, "onRequestPriceSuccess : price " + priceInfo.getPriceText());
            }
        }

        // Posting through mainHandler means the adapter is refreshed on the handler's thread,
        // whatever thread delivered the price callback.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onTypeSelected(int position) {
        // Changes only a URL that contains "/free": "x/free" becomes "x/paid" and is reloaded. A
        // URL already on paid is left alone and nothing is requested.
        int freeIndex = paidUrl.indexOf("/free");
        if (freeIndex != -1) {
            paidUrl = paidUrl.substring(0, freeIndex) + "/paid";
            loadWidgetUrl(paidUrl);
        }
    }

    @Override
    protected void onSortChanged(int position) {
        // The reverse of onTypeSelected: "x/paid" becomes "x/free" and is reloaded. The substring
        // is cut at the first match, so anything after it is dropped.
        int paidIndex = paidUrl.indexOf("/paid");
        if (paidIndex != -1) {
            paidUrl = paidUrl.substring(0, paidIndex) + "/free";
            loadWidgetUrl(paidUrl);
        }
    }

    public void stopPlayback() {
        // The active state is read before the flag is cleared, because clearing it comes first so
        // that views refreshed below show no sample as active.
        boolean sampleActive = currentItem != null && currentItem.isActiveSample();
        if (currentItem != null)
            currentItem.setActiveSample(false);
        // A playing sample is stopped and reset, background music resumes if it was playing
        // before, and the adapter refreshes its item views. A sample that was still preparing is
        // only reset. With neither, the player is left as it is.
        if (getPlayer().isPlaying()) {
            getPlayer().stop();
            getPlayer().reset();

            if (resumeAfterSample) MusicService.playInstance();

            adapter.notifyDataSetChanged();
        } else if (sampleActive) {
            getPlayer().reset();
        }
    }

    private MediaPlayer getPlayer() {
        // The player comes from the MediaPlayerManager singleton, so every caller here works on
        // the same instance.
        return MediaPlayerManager.getInstance().getPlayer();
    }

    /**
     * Attaches the player to the music service with musicCallback, so a stop from the service
     * reaches stopPlayback. Whether music was playing is read before pauseInstance, otherwise it
     * would always read as paused. The sample then starts and the loading dialog closes.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (MusicService.getInstance() != null) {
                MusicService.getInstance().attachPlayer(mp, musicCallback);
                if (MusicService.getInstance().isPlaying())
                    resumeAfterSample = true;
                else
                    resumeAfterSample = false;
            }

            MusicService.pauseInstance();
            mp.start();
            loadingDialog.hide();
        }
    };

    /**
     * Detaches the player from the service and resumes music if it had been playing. stopPlayback
     * then finds the player not playing but the sample still active, so it only resets the player
     * and clears the flag.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (MusicService.getInstance() != null)
                MusicService.getInstance().attachPlayer(null, musicCallback);

            if (resumeAfterSample) MusicService.playInstance();
            stopPlayback();
        }
    };

    /**
     * When the music service reports a stop, any sample in progress is stopped too.
     */
    private MusicService.PlaybackCallback musicCallback = new MusicService.PlaybackCallback() {
        @Override
        public void onStop() {
            stopPlayback();
        }
    };

    private void loadSample() {
        // The dialog carries cancelListener, so backing out while loading stops the sample and
        // cancels pending requests.
        loadingDialog.show(false, "Loading", cancelListener);
        // The last path segment of the link URL is the numeric item id
        String segments[] = currentItem.getLinkUrl().split("/");
        String id = segments[segments.length - 1];
        // Integer.parseInt throws NumberFormatException when the last segment is not all digits; a
        // link ending in "/1234" gives id 1234.
        currentItem.setId(Integer.parseInt(id));
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = sampleService.getAudioDetail(AppConfig.appFolderName, currentItem.getLinkId() + "");
        // Cached under "audiosample" plus the link id for 7200000 ms, which is two hours, so
        // opening the same sample again within that time can be served from the cache.
        spiceManager.execute(request, "audiosample" + currentItem.getLinkId(),
                7200000L, new RequestListener<AudioDetailResponse>() {
                    @Override
                    public void onRequestSuccess(AudioDetailResponse response) {
                        handleSample(response);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        // On failure the active flag is cleared so the next tap starts a new load,
                        // and the dialog is hidden.
                        Log.d("Audio.Sample", "REQUEST FAILED");
                        loadingDialog.hide();
                        currentItem.setActiveSample(false);
                        Toast.makeText(getActivity(), "Fetch data error.", Toast.LENGTH_LONG).show();
                    }

                    public void handleSample(AudioDetailResponse response) {
                        // The detail is kept in sampleInfo so onBookSelected can reuse it for the
                        // same item without another request.
                        sampleInfo = response.getData();
                        preparePlayer();
                    }
                });
    }

    private void preparePlayer() {
        try {
            // MediaPlayer accepts setDataSource only in its idle state; stopPlayback resets the
            // player to that state, and so does the IOException path below.
            getPlayer().setDataSource(sampleInfo.getSampleFileUrl());
            getPlayer().prepareAsync();
            Log.d("Audio.Sample", "Preparing");
            getPlayer().setOnPreparedListener(preparedListener);
            getPlayer().setOnCompletionListener(completionListener);
        } catch (IOException e) {
            e.printStackTrace();
            getPlayer().reset();
            currentItem.setActiveSample(false);
            loadingDialog.hide();
            Toast.makeText(getActivity(), "Fetch data error.", Toast.LENGTH_LONG).show();
        }
    }
}
