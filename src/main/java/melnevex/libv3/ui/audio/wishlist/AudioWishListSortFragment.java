/*
 * Shows the signed-in user's audio wishlist in a grid, attaches prices to its items, and plays
 * short audio samples through a shared MediaPlayer. loadAudio fetches the list through the
 * inherited spiceManager. On success, requestPrices groups the items by product code into
 * pricesByCode and asks AudioPriceService for prices. applyPrices then writes those prices onto
 * the items and hands currentItems to setItems for the adapter built in initViews. Row actions
 * arrive through itemActionListener, which records a numeric code in requestSource before calling
 * ShopActionHelper, a dialog or a library request. Sample playback runs loadSample, then
 * startPlayback, and stopPreview undoes it; selectedItem and samplePlayerInfo carry state between
 * these steps.
 */
package melnevex.libv3.ui.audio.wishlist;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import melnevex.lib.config.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.audio.AudioService;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioBookResponse;
import melnevex.lib.ookbeeme.service.audio.AudioBookDetail;
import melnevex.lib.ookbeeme.service.audio.AudioStatusResponse;
import melnevex.lib.ookbeeme.service.audio.AudioDetailResponse;
import melnevex.lib.v3.audio.AudioOfflineManager;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.download.adapter.price.ProductPriceAdapter;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.service.audio.AudioPriceService;
import melnevex.libv3.service.play.billing.BuyActivity;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.audiobook.AudioBookActionListener;
import melnevex.libv3.ui.audiobook.AudioBookListItemView;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.dialog.MagazineOpenDialog;
import melnevex.libv3.ui.base.dialog.PaymentMethodDialog;
import melnevex.libv3.ui.base.dialog.PriceListDialog;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.common.BaseListFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.MediaPlayerManager;
import melnevex.libv3.utilities.ShopActionHelper;

/**
 * Fields and helpers used here but not declared in this class come from BaseListFragment. These
 * include spiceManager, items, adapter, progressDialog, refreshing, requestPending, dataLoaded,
 * rootView, setItems and the show/hide view helpers.
 */
public class AudioWishListSortFragment extends BaseListFragment<AudioBookInfo> {
    /**
     * Separate from the inherited progressDialog, so the purchasability check in addToLibrary does
     * not hide or replace the sample loading dialog. It is created in initViews, so addToLibrary
     * must not run before initViews.
     */
    private LoadingDialogHelper progressDialog2;
    /**
     * Read once when the fragment is constructed; loadSample uses it to build the sample detail
     * request.
     */
    private AudioService session = SessionManager.getInstance().getService().getAudioService();
    private boolean sortAscending = false;
    /**
     * Replaced on each non-empty wishlist response. The same list is priced in place and then
     * passed to setItems, so price info set on its elements is what the grid shows.
     */
    private List<AudioBookInfo> currentItems = new ArrayList();
    private String logTag = "AudioWishListMainSortViewFragment";
    /**
     * A second request manager with its own lifecycle, started in onStart and stopped in onStop.
     * cancelListener cancels its pending requests as well as those of spiceManager.
     */
    ApiSpiceService spiceManager3 = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
    // Items grouped by their product code, used to apply the fetched prices
    private Map<String, List<AudioBookInfo>> pricesByCode = new HashMap();
    // Code of the UI action that triggered the current request
    private int requestSource = -1;
    /**
     * Handed to every row view the adapter creates. Each handler that sets requestSource does so
     * before building a helper or calling openWidgetInfo, because those read the code at
     * construction time: 5 library, 2 popup, 4 dropdown item, 3 dropdown, 14 remove, 7 category, 8
     * share, 9 rate, 10 report.
     */
    private AudioBookActionListener itemActionListener = new AudioBookActionListener() {
        @Override
        public void onBookSelected(AudioBookInfo audioBookInfo) {
            // A tap while a sample is active always stops it first, and a tap on the same link id
            // ends there, making the tap a toggle. For example, with item 42 playing, tapping 42
            // stops it; tapping 57 stops 42 and then starts 57.
            if (AudioWishListSortFragment.this.selectedItem != null && AudioWishListSortFragment.this.selectedItem.isActiveSample()) {
                AudioWishListSortFragment.this.stopPreview();
                if (AudioWishListSortFragment.this.selectedItem.getLinkId() == audioBookInfo.getLinkId()) {
                    return;
                }
            }
            AudioWishListSortFragment.this.selectedItem = audioBookInfo;
            AudioWishListSortFragment.this.selectedItem.setActiveSample(true);
            // When samplePlayerInfo already holds the detail for this link id, the network request
            // is skipped and playback restarts from the cached sample URL; otherwise loadSample
            // fetches the detail first.
            if (AudioWishListSortFragment.this.samplePlayerInfo == null || AudioWishListSortFragment.this.samplePlayerInfo.getAudioId() != AudioWishListSortFragment.this.selectedItem.getLinkId()) {
                AudioWishListSortFragment.this.loadSample();
            } else {
                // Shown without cancelListener, unlike the dialog in loadSample; onPrepared hides
                // it once the player is ready.
                AudioWishListSortFragment.this.progressDialog.show(false, "Loading");
                AudioWishListSortFragment.this.startPlayback();
            }
        }

        @Override
        public void onLibraryClicked(AudioBookInfo audioBookInfo) {
            AudioWishListSortFragment.this.requestSource = 5;
            boolean isLogin = SessionManager.getInstance().getSession().getAccount().isLogin();
            // When isGooglePlayBuild is true, a user who is not logged in goes to the
            // purchasability check and buy screen, and a logged-in user gets the price list with a
            // final argument of true. Every other build shows the price list with false, whatever
            // the login state.
            if (AppConfig.isGooglePlayBuild()) {
                if (!isLogin) {
                    Log.d("Audio.Detail.Price", "ID : " + audioBookInfo.getLinkId());
                    Log.d("Audio.Detail.Price", "SKU" + audioBookInfo.getGooglePlayProductId());
                    AudioWishListSortFragment.this.addToLibrary(String.valueOf(audioBookInfo.getLinkId()), audioBookInfo.getGooglePlayProductId());
                } else {
                    // The dialog reports back through widgetActionListener, whose only active
                    // handler, onDataLoaded, opens PaymentMethodDialog.
                    PriceListDialog priceListDialog = new PriceListDialog(AudioWishListSortFragment.this.getActivity(), new ProductPriceAdapter(audioBookInfo), isLogin, AudioWishListSortFragment.this.getRequestManager(), AudioWishListSortFragment.this.getActivity().getSupportFragmentManager(), audioBookInfo, true);
                    priceListDialog.show(AudioWishListSortFragment.this.getFragmentManager(), "");
                    priceListDialog.setDialogListener(AudioWishListSortFragment.this.widgetActionListener);
                }
            } else {
                PriceListDialog priceListDialog2 = new PriceListDialog(AudioWishListSortFragment.this.getActivity(), new ProductPriceAdapter(audioBookInfo), isLogin, AudioWishListSortFragment.this.getRequestManager(), AudioWishListSortFragment.this.getActivity().getSupportFragmentManager(), audioBookInfo, false);
                priceListDialog2.show(AudioWishListSortFragment.this.getFragmentManager(), "");
                priceListDialog2.setDialogListener(AudioWishListSortFragment.this.widgetActionListener);
            }
        }

        @Override
        public void onPopupShown(String str, FilterDropdown filterDropdown) {
            // One helper, built with 1 and source 2, receives three calls with the same URL in
            // this order: purchase state, share, then widget load.
            AudioWishListSortFragment.this.requestSource = 2;
            ShopActionHelper shopActionHelper = new ShopActionHelper(AudioWishListSortFragment.this.getActivity(), 1, AudioWishListSortFragment.this.requestSource, AudioWishListSortFragment.this.spiceManager);
            shopActionHelper.fetchPurchaseState(str, filterDropdown);
            shopActionHelper.shareAudio(str);
            shopActionHelper.loadAudioWidget(str);
        }

        @Override
        public void onDropdownItemSelected(String str, FilterDropdown filterDropdown, int i) {
            AudioWishListSortFragment.this.requestSource = 4;
            ShopActionHelper shopActionHelper = new ShopActionHelper(AudioWishListSortFragment.this.getActivity(), 1, AudioWishListSortFragment.this.requestSource, AudioWishListSortFragment.this.spiceManager);
            // The removal request goes out through the helper. onWishListRemoved then drops index
            // i from items and redraws, so the grid updates without reloading the wishlist.
            shopActionHelper.removeFromWishListByUrl(str);
            shopActionHelper.setCallback(new ShopActionHelper.ActionCallback() {
                @Override
                public void onWishListRemoved() {
                    AudioWishListSortFragment.this.items.remove(i);
                    AudioWishListSortFragment.this.refreshView();
                }

                @Override
                public void onWishListAdded() {
                }
            });
        }

        @Override
        public void onDropdownSelected(String str, FilterDropdown filterDropdown) {
            AudioWishListSortFragment.this.requestSource = 3;
            AudioWishListSortFragment.this.openWidgetInfo(str);
        }

        @Override
        public void onRemoveClicked(AudioBookInfo audioBookInfo) {
            AudioWishListSortFragment.this.requestSource = 14;
            // Uses spiceManager3 rather than spiceManager, so it only works between onStart and
            // onStop, when that manager is running.
            AudioOfflineManager.openBookFromService(AudioWishListSortFragment.this.getActivity(), audioBookInfo, AudioWishListSortFragment.this.spiceManager3, new MagazineOpenDialog(AudioWishListSortFragment.this.getActivity()));
        }

        // Category, share, rate and report differ only in the requestSource they set (7, 8, 9,
        // 10). Each of them passes the item's link URL to openWidgetInfo.
        @Override
        public void onCategoryClicked(AudioBookInfo audioBookInfo, String str) {
            AudioWishListSortFragment.this.requestSource = 7;
            AudioWishListSortFragment.this.openWidgetInfo(audioBookInfo.getLinkUrl());
        }

        @Override
        public void onShareClicked(AudioBookInfo audioBookInfo) {
            AudioWishListSortFragment.this.requestSource = 8;
            AudioWishListSortFragment.this.openWidgetInfo(audioBookInfo.getLinkUrl());
        }

        @Override
        public void onRateClicked(AudioBookInfo audioBookInfo) {
            AudioWishListSortFragment.this.requestSource = 9;
            AudioWishListSortFragment.this.openWidgetInfo(audioBookInfo.getLinkUrl());
        }

        @Override
        public void onReportClicked(AudioBookInfo audioBookInfo) {
            AudioWishListSortFragment.this.requestSource = 10;
            AudioWishListSortFragment.this.openWidgetInfo(audioBookInfo.getLinkUrl());
        }

        // Book clicks, moves and labels coming from the row view are ignored here; the grid's own
        // item click opens details instead.
        @Override
        public void onBookClicked(AudioBookInfo audioBookInfo, String str) {
        }

        @Override
        public void onBookMoved(AudioBookInfo audioBookInfo, String str, AudioBookInfo audioBookInfo2, int i) {
        }

        @Override
        public void onLabel(String str, String str2) {
        }

        @Override
        public void onMoreClicked(AudioBookInfo audioBookInfo, View view) {
            // Handled exactly like a book tap, so it starts, switches or toggles the sample.
            onBookSelected(audioBookInfo);
        }

        @Override
        public void onFollowClicked(AudioBookInfo audioBookInfo) {
            final LoadingDialogHelper loadingDialogHelper = new LoadingDialogHelper(AudioWishListSortFragment.this.getActivity());
            // A user who is not signed in gets no dialog, request or message; the tap does
            // nothing.
            if (SessionManager.getInstance().getSession().isSignedIn()) {
                loadingDialogHelper.show(false, AudioWishListSortFragment.this.getString(R.string.adding_to_library));
                // Adds the item by its link segment with type 2. The dialog stays up until success
                // or failure hides it.
                spiceManager.execute(SessionManager.getInstance().getService().getLibraryService().addToLibrary(SessionManager.getInstance().getSession().getAccount().getUser(), audioBookInfo.getLinkSegment(), 2), new RequestListener() {
                    @Override
                    public void onRequestSuccess(Object status) {
                        handleResponse((AudioStatusResponse) status);
                    }

                    @Override
                    public void onRequestFailure(SpiceException volleyError) {
                        loadingDialogHelper.hide();
                        Toast.makeText(AudioWishListSortFragment.this.getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                    }

                    public void handleResponse(AudioStatusResponse response) {
                        loadingDialogHelper.hide();
                        // A value of false in the status is reported with the same failure toast
                        // as a request failure.
                        if (response.getData().isValue()) {
                            Toast.makeText(AudioWishListSortFragment.this.getActivity(), "Added to your library", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(AudioWishListSortFragment.this.getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    };
    private AudioBookInfo selectedItem;
    /**
     * Only onDataLoaded acts; every other callback is empty, so price-list events other than a
     * data load have no effect here.
     */
    private ShopViewCallbacks widgetActionListener = new ShopViewCallbacks() {
        @Override
        public void onSearch() {
        }

        @Override
        public void onEmptyState() {
        }

        @Override
        public void setLoadingVisible(String str, boolean z) {
        }

        @Override
        public void onDataLoaded() {
            new PaymentMethodDialog(AudioWishListSortFragment.this.getActivity(), AudioWishListSortFragment.this.spiceManager).show(AudioWishListSortFragment.this.getFragmentManager(), "");
        }

        @Override
        public void onBookClicked(BookInfo bookInfo, int i) {
        }

        @Override
        public void showMessage(String str) {
        }

        @Override
        public void onWidgetSelected(WidgetInfo widgetInfo, int i) {
        }

        @Override
        public void onLogin() {
        }

        @Override
        public void onLogout() {
        }

        @Override
        public void onNetworkError() {
        }

        @Override
        public void onScrolledToEnd() {
        }

        @Override
        public void onSettings() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onLinkOpened(String str, String str2, int i) {
        }

        @Override
        public void onNext() {
        }

        @Override
        public void onPrevious() {
        }

        @Override
        public void onRetry() {
        }

        @Override
        public void onHelp() {
        }

        @Override
        public void onItemRangeChanged(int i, int i2) {
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void onBackPressed() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onPageChanged(int i) {
        }

        @Override
        public void onShelfItemLongClicked(View view, String str, String str2, int i) {
        }

        @Override
        public void onShelfItemRemoved(View view, String str, String str2, int i) {
        }

        @Override
        public void onShelfItemMenu(View view, String str, String str2, int i) {
        }

        @Override
        public void onShelfItemClicked(View view, String str, String str2, int i) {
        }

        @Override
        public void onShelfItemPreview(View view, String str, String str2, int i) {
        }

        @Override
        public void onShelfItemDetails(View view, String str, String str2, int i) {
        }

        @Override
        public void onShelfItemDownloaded(View view, String str, String str2, int i) {
        }

        @Override
        public void onShelfItemFavorite(View view, String str, String str2, int i) {
        }
    };
    /**
     * Records whether MusicService was playing when the sample became ready. onCompletion resumes
     * that service only if this is true, so a sample never starts music that was stopped before.
     */
    private boolean repeatAfterSample = false;
    /**
     * Detail of the last sample fetched. onBookSelected compares its audio id with the tapped link
     * id to decide whether a new request is needed.
     */
    private AudioBookDetail samplePlayerInfo;
    /**
     * Attached only to the loading dialog shown by loadSample. Cancelling that dialog stops any
     * sample and drops all queued requests on both managers, including wishlist and price
     * requests.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            AudioWishListSortFragment.this.stopPreview();
            if (AudioWishListSortFragment.this.spiceManager.getPendingRequestCount() > 0) {
                AudioWishListSortFragment.this.spiceManager.cancelAllRequests();
            }
            if (AudioWishListSortFragment.this.spiceManager3.getPendingRequestCount() > 0) {
                AudioWishListSortFragment.this.spiceManager3.cancelAllRequests();
            }
        }
    };
    /**
     * Passed to MusicService.attachPlayer so that a stop coming from the service also clears the
     * sample state here.
     */
    private MusicService.PlaybackCallback playbackCallback = new MusicService.PlaybackCallback() {
        @Override
        public void onStop() {
            AudioWishListSortFragment.this.stopPreview();
        }
    };

    public AudioWishListSortFragment(int pageType, FragmentCallback callback) {
        super(pageType, callback);
    }

    @Override
    protected void loadAudio() {
        // The base loading step runs before the request. Progress shown there is hidden by either
        // listener branch below.
        super.loadAudio();
        // The wishlist of the user with this token and numeric id is requested for audio,
        // type 2, in the app's folder.
        String accountId = SessionManager.getInstance().getSession().getAccount().getUser().getToken();
        // The user's token and numeric id identify the wishlist. The numeric id goes in the third
        // argument even though its local name is numberShow.
        int numberShow = SessionManager.getInstance().getSession().getAccount().getUser().getNumericId();
        spiceManager.execute(SessionManager.getInstance().getService().getLibraryService().getWishList(accountId, 2, numberShow, AppConfig.appFolderName), new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // On failure only the progress is hidden; the grid keeps whatever items it had.
                AudioWishListSortFragment.this.hideProgress();
            }

            @Override
            public void onRequestSuccess(Object shopModelServiceResponse) {
                handleBookResponse((AudioBookResponse) shopModelServiceResponse);
            }

            public void handleBookResponse(AudioBookResponse response) {
                AudioWishListSortFragment.this.hideProgress();
                // An invalid response leaves dataLoaded and the views unchanged apart from the
                // hidden progress.
                if (AudioWishListSortFragment.this.isResponseValid(response)) {
                    AudioWishListSortFragment.this.dataLoaded = true;
                    // An empty list shows the empty view and requests no prices, so currentItems
                    // still holds the previous list.
                    if (((AudioBookInfo) response.getData()).getWidgetList().size() == 0) {
                        AudioWishListSortFragment.this.showEmptyView();
                    } else {
                        AudioWishListSortFragment.this.showListView();
                        AudioWishListSortFragment.this.currentItems = ((AudioBookInfo) response.getData()).getWidgetList();
                        // Both branches request prices for the new list. The grid receives that
                        // list only later, from applyPrices.
                        if (AudioWishListSortFragment.this.refreshing) {
                            AudioWishListSortFragment.this.requestPrices(currentItems);
                        } else {
                            AudioWishListSortFragment.this.requestPrices(currentItems);
                        }
                    }
                }
            }
        });
    }

    /**
     * Each returned PriceInfo is matched by code to every item that shares it. For example, two
     * items coded A and one coded B, with prices for A and B, leave all three priced. Items whose
     * code had no returned price keep their old price info.
     */
    private void applyPrices(List<PriceInfo> priceList, Map<String, List<AudioBookInfo>> pricesByCode2) {
        for (PriceInfo priceInfo : priceList) {
            for (AudioBookInfo itm : pricesByCode2.get(priceInfo.getCode())) {
                itm.setPriceInfo(priceInfo.parseToolderPrice());
                Log.i(this.logTag, "onRequestPriceSuccess : price " + priceInfo.getPriceText());
            }
        }
        setRefreshing(true);
        setItems(this.currentItems);
    }

    /**
     * Codes and the grouping map are built in one pass, and items with a null or empty code are
     * left out of both. For codes [X, "", X], priceList becomes [X, X] and pricesByCode maps X to
     * the first and third items.
     */
    private void requestPrices(List<AudioBookInfo> list) {
        AudioPriceService priceService = new AudioPriceService(getActivity(), this.spiceManager);
        final ArrayList<String> priceList = new ArrayList<>();
        final List<PriceInfo> priceInfosList = new ArrayList<>();
        for (AudioBookInfo itm : list) {
            String itmCode = itm.getPaysbuyProductId();
            if (itmCode != null && !itmCode.isEmpty()) {
                priceList.add(itmCode);
                List<AudioBookInfo> itmList = this.pricesByCode.get(itmCode);
                if (itmList == null) {
                    itmList = new ArrayList<>();
                    this.pricesByCode.put(itmCode, itmList);
                }
                itmList.add(itm);
                Log.i(this.logTag, "Mapping : " + itmCode + " \n with : " + itm.getTitle() + " \n and Free value is " + itm.isFree());
            }
        }
        // On success the prices are applied and the grid is refreshed; on error the failure is
        // only logged.
        priceService.loadPrices(priceList, new AudioPriceService.PriceCallback() {
            @Override
            public void onSuccess(ArrayList<PriceInfo> priceInfoList) {
                priceInfosList.clear();
                priceInfosList.addAll(priceInfoList);
                Log.i(AudioWishListSortFragment.this.logTag, "onRequestPriceSuccess : ");
                AudioWishListSortFragment.this.applyPrices(priceInfoList, pricesByCode);
            }

            @Override
            public void onError() {
                Log.i(AudioWishListSortFragment.this.logTag, "onRequestPriceFail");
            }
        });
    }

    /**
     * Any exception thrown while reading the response, including a failed cast of getData to
     * AudioBookInfo, returns false instead of propagating.
     */
    private boolean isResponseValid(AudioBookResponse response) {
        try {
            if (response.getData() != null && ((AudioBookInfo) response.getData()).getWidgetList() != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        GridView lv = (GridView) this.rootView.findViewById(R.id.grid_view);
        this.progressDialog2 = new LoadingDialogHelper(getActivity());
        // Created with no backing array. getView and getCount read the inherited items list
        // directly, so the grid reflects items rather than the adapter's own storage, and a null
        // items list shows zero rows.
        this.adapter = new ArrayAdapter<AudioBookInfo>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused and rebound; a new one is created only when none
                // is offered, and it always receives the shared itemActionListener.
                AudioBookListItemView itemView = (AudioBookListItemView) convertView;
                if (itemView == null) {
                    itemView = new AudioBookListItemView(getContext(), itemActionListener);
                }
                itemView.bind((AudioBookInfo) items.get(position));
                itemView.setPosition(position);
                return itemView;
            }

            @Override
            public int getCount() {
                if (items == null) {
                    return 0;
                }
                return items.size();
            }
        };
        lv.setAdapter(this.adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item at the clicked position supplies the link URL and title for the detail
                // screen.
                AudioWishListSortFragment.this.openAudioDetail(((AudioBookInfo) items.get(i)).getLinkUrl(), ((AudioBookInfo) items.get(i)).getTitle(), items, i);
            }
        });
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with first item 40, 8 visible and 48 in total, 48 equals 48 and
                // onScrollChanged(48, 48) fires. The check for zero skips an empty grid, where 0 +
                // 0 equals 0 total. requestPending is set true here and stops further calls for as
                // long as it stays true.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen != 0 && lastInScreen == totalItemCount && !AudioWishListSortFragment.this.requestPending) {
                    AudioWishListSortFragment.this.requestPending = true;
                    AudioWishListSortFragment.this.onScrollChanged(totalItemCount, 48);
                }
            }
        });
    }

    /**
     * Reads requestSource when it runs, so each caller sets the code first. The helper is built
     * with 4, unlike the 1 used by the popup and dropdown handlers.
     */
    private void openWidgetInfo(String linkUrl) {
        new ShopActionHelper(getActivity(), 4, this.requestSource, this.spiceManager).loadAudioWidget(linkUrl);
    }

    @Override
    public void setPageListener(CancelCallback pageListener) {
        super.setPageListener(pageListener);
    }

    @Override
    public void onReload() {
        super.onReload();
    }

    /**
     * Opens the detail through DeepLinkRouter using only the URL and title.
     */
    protected void openAudioDetail(String linkUrl, String title, List<AudioBookInfo> items, int index) {
        new DeepLinkRouter(getActivity(), this.spiceManager).openAudioWidget(linkUrl, title);
    }

    /**
     * Passes straight to the base class, like setPageListener and onReload.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This call is paired with the one in onStop. spiceManager3 carries the open-book request
        // from onRemoveClicked.
        this.spiceManager3.start(getActivity());
    }

    @Override
    public void onStop() {
        // Stops the manager that onStart started; after this, onRemoveClicked needs a new onStart
        // before it can run.
        super.onStop();
        this.spiceManager3.shouldStop();
    }

    /**
     * Checks with type 2 whether the item can be bought, while progressDialog2 is shown. A true
     * value opens the buy screen with the same link id and sku, and false shows a toast saying the
     * item is already owned. On failure the exception text is shown and the dialog is hidden.
     */
    private void addToLibrary(final String linkId, final String sku) {
        this.progressDialog2.show(false, getActivity().getResources().getString(R.string.checking_library));
        SpringAndroidSpiceRequest serviceRequest = SessionManager.getInstance().getService().getLibraryService().verifyPurchasable(SessionManager.getInstance().getSession().getAccount().getUser(), AppConfig.appFolderName, linkId, 2);
        this.spiceManager.execute(serviceRequest, new RequestListener() {
            @Override
            public void onRequestSuccess(Object status) {
                handleResponse((AudioStatusResponse) status);
            }

            @Override
            public void onRequestFailure(SpiceException volleyError) {
                Toast.makeText(AudioWishListSortFragment.this.getActivity(), volleyError.toString(), Toast.LENGTH_LONG).show();
                AudioWishListSortFragment.this.progressDialog2.hide();
            }

            public void handleResponse(AudioStatusResponse response) {
                AudioWishListSortFragment.this.progressDialog2.hide();
                if (response.getData().isValue()) {
                    AudioWishListSortFragment.this.openBuyScreen(linkId, sku);
                } else {
                    Toast.makeText(AudioWishListSortFragment.this.getActivity(), "You already have this item on your library.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The sku and the link id travel as string extras under these two keys.
     */
    private void openBuyScreen(String linkId, String sku) {
        Intent intent = new Intent(getActivity(), BuyActivity.class);
        intent.putExtra("buy_sku", sku);
        intent.putExtra("buy_widget_id", linkId);
        startActivity(intent);
    }

    /**
     * The active-sample flag is always cleared. Stop runs only while the shared player is playing;
     * the reset always runs and returns it to a state that accepts a new data source.
     */
    public void stopPreview() {
        if (this.selectedItem != null) {
            this.selectedItem.setActiveSample(false);
        }
        if (getPlayer().isPlaying()) {
            getPlayer().stop();
        }
        getPlayer().reset();
    }

    /**
     * Every playback step goes through the MediaPlayerManager singleton, so stopPreview,
     * startPlayback and the listeners all act on whatever player it returns.
     */
    private MediaPlayer getPlayer() {
        return MediaPlayerManager.getInstance().getPlayer();
    }

    private void loadSample() {
        // Shown with cancelListener, so backing out while the sample loads stops the preview and
        // cancels pending requests.
        this.progressDialog.show(false, "Loading", this.cancelListener);
        // The audio id is the last path segment of the link URL
        String[] url = this.selectedItem.getLinkUrl().split("/");
        // A URL ending in "/audio/1234" gives "1234", and so does "/audio/1234/", because split
        // drops trailing empty strings. A non-numeric last segment throws NumberFormatException
        // here, before any request is sent.
        this.selectedItem.setId(Integer.parseInt(url[url.length + -1]));
        // The cache key is "audiosample" plus the link id, with a cache duration of 7200000 ms
        // (two hours). A repeated request for the same item within that window may be served from
        // the RoboSpice cache.
        this.spiceManager.execute(this.session.getAudio(AppConfig.appFolderName, "" + this.selectedItem.getLinkId()), "audiosample" + this.selectedItem.getLinkId(), 7200000L, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException volleyError) {
                Log.d("Audio.Sample", "REQUEST FAILED");
                AudioWishListSortFragment.this.progressDialog.hide();
                // stopPreview clears the active-sample flag so the row no longer shows a sample as
                // playing.
                AudioWishListSortFragment.this.stopPreview();
            }

            @Override
            public void onRequestSuccess(Object response) {
                handleSampleResponse((AudioDetailResponse) response);
            }

            public void handleSampleResponse(AudioDetailResponse response) {
                // Stored so that a later tap on the same item can skip this request and go
                // straight to startPlayback.
                AudioWishListSortFragment.this.samplePlayerInfo = response.getData();
                AudioWishListSortFragment.this.startPlayback();
            }
        });
    }

    /**
     * The player is shared through MediaPlayerManager, so the data source is set on the same
     * instance that stopPreview stops and resets. On an IOException the loading dialog is hidden,
     * and nothing starts.
     */
    private void startPlayback() {
        try {
            getPlayer().setDataSource(this.samplePlayerInfo.getSampleFileUrl());
            getPlayer().prepareAsync();
            Log.d("Audio.Sample", "Preparing");
            getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // When MusicService is running, the sample player is attached to it and its
                    // prior playing state is recorded. pauseInstance then silences it before the
                    // sample starts.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(mediaPlayer, AudioWishListSortFragment.this.playbackCallback);
                        if (MusicService.getInstance().isPlaying()) {
                            AudioWishListSortFragment.this.repeatAfterSample = true;
                        } else {
                            AudioWishListSortFragment.this.repeatAfterSample = false;
                        }
                    }
                    MusicService.pauseInstance();
                    mediaPlayer.start();
                    AudioWishListSortFragment.this.progressDialog.hide();
                }
            });
            getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Attaching null detaches the sample player from the service before music may
                    // resume. stopPreview then resets the player so the next sample can set a data
                    // source.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(null, AudioWishListSortFragment.this.playbackCallback);
                    }
                    if (AudioWishListSortFragment.this.repeatAfterSample) {
                        MusicService.playInstance();
                    }
                    AudioWishListSortFragment.this.stopPreview();
                }
            });
        } catch (IOException e) {
            // stopPreview also clears the active-sample flag, so a failed data source does not
            // leave the row marked as playing.
            e.printStackTrace();
            this.progressDialog.hide();
            stopPreview();
            Toast.makeText(getActivity(), "Fail to play sample", Toast.LENGTH_LONG).show();
        }
    }
}
