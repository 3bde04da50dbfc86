/*
 * Shows a grid of audio books handed in at construction and pages in more from the shop service
 * when the user scrolls to the end. Taps on items and their controls are routed to deep links,
 * ShopActionHelper, purchase dialogs and library requests. Sample playback runs on the MediaPlayer
 * shared through MediaPlayerManager: onBookSelected picks an item, loadSample fetches its detail,
 * and playSample prepares and starts the sample while pausing MusicService. Completion, a
 * MusicService stop or stopPlayback ends the sample. The two SpiceManagers are started in onStart
 * and asked to stop in onStop, so requests are issued between those calls. selectedItem,
 * sampleInfo and wasPlaying are shared state between the action listener, the player callbacks and
 * the cancel listener.
 */
package melnevex.libv3.ui.feature.audiodetail;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioBookDetail;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioDetailResponse;
import melnevex.lib.ookbeeme.service.audio.AudioService;
import melnevex.lib.ookbeeme.service.audio.AudioStatusResponse;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.v3.audio.AudioOfflineManager;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.download.adapter.price.ProductPriceAdapter;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.service.play.billing.BuyActivity;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.audiobook.AudioBookActionListener;
import melnevex.libv3.ui.audiobook.AudioBookListItemView;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.dialog.MagazineOpenDialog;
import melnevex.libv3.ui.base.dialog.PaymentMethodDialog;
import melnevex.libv3.ui.base.dialog.PriceListDialog;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.utilities.AppContextHolder;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.MediaPlayerManager;
import melnevex.libv3.utilities.ShopActionHelper;
import melnevex.libv3.utilities.SwipeRefreshHelper;

public class AudioDetailFragment extends Fragment {
    private static final String PRICE_SCREEN_TAG = "Audio.Detail.Price";
    private static final String AUDIO_TAG = "Audio.Sample";
    private View rootView;
    private SwipeRefreshHelper refreshHelper;
    /**
     * Guards onScroll so that only one page request is in flight; setItems and a failed request
     * clear it.
     */
    private boolean loadingMore = false;
    /**
     * Built with no items of its own; its getView and getCount read the items field instead.
     */
    private ArrayAdapter<WidgetInfo> adapter;
    /**
     * Backing list for the grid: it is filled by the constructor, grown by loadWidgets and
     * replaced by setItems.
     */
    private List<AudioBookInfo> items = new ArrayList<>();
    /**
     * Carries the widget paging, sample detail, item status and follow-to-library requests.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Carries addToLibrary, offline book opening and the price list dialog's requests.
     */
    private ApiSpiceService librarySpiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
    /**
     * Needs the activity, so it is created in onCreate and is null before then.
     */
    private DeepLinkRouter deepLinkRouter;
    /**
     * Code of the last action, handed to ShopActionHelper; it stays -1 until an action sets it.
     */
    private int requestType = -1;
    /**
     * Shared by every grid cell view and by the grid's item click listener.
     */
    private AudioBookActionListener audioActionListener = new AudioBookActionListener() {
        @Override
        public void onBookClicked(AudioBookInfo audioInfo, String widgetId) {
            // Stops any sample before navigating away from this screen.
            stopPlayback();
            String path;
            // A link that already holds "/app/" is used as is. Otherwise a path is built from the
            // query id, so a folder name "books" and id "42" give "/app/books/audio/42".
            if (audioInfo.getLinkUrl().contains("/app/")) {
                path = audioInfo.getLinkUrl();
            } else {
                String audioId = audioInfo.getLinkQueryId();
                path = "/app/" + AppConfig.appFolderName + "/audio/" + audioId;
            }
            deepLinkRouter.openAudioWidget(path, widgetId);
        }

        @Override
        public void onLabel(String link, String title) {
            stopPlayback();
            deepLinkRouter.openDeepLinkWithTitle(link, title);
        }

        @Override
        public void onBookMoved(AudioBookInfo audioInfo, String widgetId, AudioBookInfo other, int position) {
            // Same sample stop and path routing as onBookClicked.
            stopPlayback();
            String path;
            if (audioInfo.getLinkUrl().contains("/app/")) {
                path = audioInfo.getLinkUrl();
            } else {
                String audioId = audioInfo.getLinkQueryId();
                path = "/app/" + AppConfig.appFolderName + "/audio/" + audioId;
            }
            deepLinkRouter.openAudioWidget(path, widgetId);
        }

        @Override
        public void onMoreClicked(AudioBookInfo audioInfo, View view) {
            // The more button goes through the same sample toggle as selecting a book.
            onBookSelected(audioInfo);
        }

        @Override
        public void onBookSelected(AudioBookInfo audioInfo) {
            // Works as a toggle. With a sample active, it is stopped first, and if the tap is on
            // the same link id the method returns, so a second tap only stops. A different item
            // falls through and starts its own sample.
            if (selectedItem != null && selectedItem.isActiveSample()) {
                stopPlayback();
                if (selectedItem.getLinkId() == audioInfo.getLinkId()) {
                    return;
                }
            }
            // The chosen item is marked active before loading so a later tap can detect it.
            selectedItem = audioInfo;
            selectedItem.setActiveSample(true);
            // Reuses the detail already fetched when its audio id matches, which skips the network
            // request; any other item goes through loadSample.
            if (sampleInfo != null && sampleInfo.getAudioId() == selectedItem.getLinkId()) {
                // Shown without a listener, so the cancelListener that loadSample attached stays
                // and cancelling here stops this sample too.
                progressDialog.show(false, "Loading");
                playSample();
            } else {
                loadSample();
            }
        }

        @Override
        public void onDropdownSelected(String widgetId, FilterDropdown dropdown) {
            // Each action stores its code before the helper is built, because the helper reads
            // requestType at construction.
            requestType = 3;
            openWidget(widgetId);
        }

        @Override
        public void onDropdownItemSelected(String widgetId, FilterDropdown dropdown, int position) {
            requestType = 4;
            // The helper is built with 4 and the current requestType, then asked to remove the
            // widget id from the wish list.
            ShopActionHelper helper = new ShopActionHelper(getActivity(), 4, requestType, spiceManager);
            helper.removeFromWishListByUrl(widgetId);
        }

        @Override
        public void onPopupShown(String widgetId, FilterDropdown dropdown) {
            requestType = 2;
            // One helper, built with 1, runs three calls in turn for the same widget id.
            ShopActionHelper helper = new ShopActionHelper(getActivity(), 1, requestType, spiceManager);
            helper.fetchPurchaseState(widgetId, dropdown);
            helper.shareAudio(widgetId);
            helper.loadAudioWidget(widgetId);
        }

        @Override
        public void onLibraryClicked(AudioBookInfo audioInfo) {
            // Opens the purchase flow chosen by showPurchaseOptions.
            requestType = 5;
            showPurchaseOptions(audioInfo);
        }

        @Override
        public void onRemoveClicked(AudioBookInfo audioInfo) {
            requestType = 14;
            // Hands the item to AudioOfflineManager with the library manager and a fresh open
            // dialog.
            AudioOfflineManager.openBookFromService(getActivity(), audioInfo, librarySpiceManager, new MagazineOpenDialog(getActivity()));
        }

        @Override
        public void onCategoryClicked(AudioBookInfo audioInfo, String widgetId) {
            requestType = 7;
            // The item's link goes in as the widget id and the widgetId argument as the source set
            // on the helper.
            openWidgetWithSku(audioInfo.getLinkUrl(), widgetId);
        }

        @Override
        public void onShareClicked(AudioBookInfo audioInfo) {
            requestType = 8;
            openWidget(audioInfo.getLinkUrl());
        }

        @Override
        public void onRateClicked(AudioBookInfo audioInfo) {
            requestType = 9;
            openWidget(audioInfo.getLinkUrl());
        }

        @Override
        public void onReportClicked(AudioBookInfo audioInfo) {
            requestType = 10;
            openWidget(audioInfo.getLinkUrl());
        }

        @Override
        public void onFollowClicked(final AudioBookInfo audioInfo) {
            // The dialog is shown before the login check so both branches can hide it; with no
            // login nothing is sent.
            final LoadingDialogHelper loading = new LoadingDialogHelper(getActivity());
            loading.show(false, getString(R.string.adding_to_library));
            if (SessionManager.getInstance().getSession().isLoggedIn()) {
                // Goes through spiceManager with type 2; addToLibrary sends the same request
                // through librarySpiceManager.
                com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryService().addToLibrary(SessionManager.getInstance().getSession().getUser().getToken(), audioInfo.getLinkSegment(), 2);
                spiceManager.execute(request, new RequestListener<AudioStatusResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        loading.hide();
                        Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onRequestSuccess(AudioStatusResponse s) {
                        loading.hide();
                        // A true value means the item was added, and then the download prompt
                        // follows.
                        if (s.getData().isValue()) {
                            Toast.makeText(getActivity(), "Added to your library", Toast.LENGTH_LONG).show();
                            promptDownload(audioInfo);
                        } else {
                            Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                loading.hide();
            }
        }
    };
    /**
     * Given to PriceListDialog as its listener; onDataLoaded is the only method with a body.
     */
    private ShopViewCallbacks purchaseDialogListener = new ShopViewCallbacks() {
        @Override
        public void showMessage(String message) {

        }

        @Override
        public void onWidgetSelected(WidgetInfo widgetInfo, int position) {

        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onRetry() {

        }

        @Override
        public void onClose() {

        }

        @Override
        public void onResume() {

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
        public void onBookClicked(BookInfo bookInfo, int position) {

        }

        @Override
        public void onScrolledToEnd() {

        }

        @Override
        public void onEmptyState() {

        }

        @Override
        public void onNetworkError() {

        }

        @Override
        public void onDataLoaded() {
            // When the price data has loaded, a payment method dialog is opened on top.
            PaymentMethodDialog paymentDialog = new PaymentMethodDialog(getActivity(), spiceManager);
            paymentDialog.show(getFragmentManager(), "");
        }

        @Override
        public void onLogin() {

        }

        @Override
        public void onLogout() {

        }

        @Override
        public void onSearch() {

        }

        @Override
        public void onSettings() {

        }

        @Override
        public void setLoadingVisible(String message, boolean visible) {

        }

        @Override
        public void onLinkOpened(String link, String title, int position) {

        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {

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
        public void onPageChanged(int position) {

        }

        @Override
        public void onShelfItemClicked(View v, String itemId, String title, int position) {

        }

        @Override
        public void onShelfItemLongClicked(View v, String itemId, String title, int position) {

        }

        @Override
        public void onShelfItemMenu(View v, String itemId, String title, int position) {

        }

        @Override
        public void onShelfItemFavorite(View v, String itemId, String title, int position) {

        }

        @Override
        public void onShelfItemRemoved(View v, String itemId, String title, int position) {

        }

        @Override
        public void onShelfItemDownloaded(View v, String itemId, String title, int position) {

        }

        @Override
        public void onShelfItemPreview(View v, String itemId, String title, int position) {

        }

        @Override
        public void onShelfItemDetails(View v, String itemId, String title, int position) {

        }
    };
    /**
     * Registered with MusicService through attachPlayer in playSample, so a stop from the service
     * also ends the sample here.
     */
    private MusicService.PlaybackCallback musicServiceListener = new MusicService.PlaybackCallback() {
        @Override
        public void onStop() {
            stopPlayback();
        }
    };
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the loading dialog from loadSample also stops any sample that is playing
            // or still preparing.
            stopPlayback();
            // The reset is needed here because stopPlayback only resets a player that is playing,
            // and a cancel during prepareAsync leaves it preparing.
            getPlayer().reset();
            // Pending requests on both managers are cancelled, so the sample detail fetch is
            // dropped as well.
            if (spiceManager.getPendingRequestCount() > 0) {
                spiceManager.cancelAllRequests();
            }

            if (librarySpiceManager.getPendingRequestCount() > 0) {
                librarySpiceManager.cancelAllRequests();
            }

        }
    };
    /**
     * Taken from SessionManager when the fragment object is constructed, not when it is created.
     */
    private AudioService sampleService = SessionManager.getInstance().getService().getAudioService();
    /**
     * The item whose sample is active or loading; onBookSelected compares against it by link id.
     */
    private AudioBookInfo selectedItem;
    /**
     * Last fetched sample detail, kept so the same item can replay without a new request.
     */
    private AudioBookDetail sampleInfo;
    /**
     * Whether MusicService was playing when the sample started; completion resumes it only in that
     * case.
     */
    private boolean wasPlaying = false;
    /**
     * Created in onCreate and shared by sample loading, replay and the item status check.
     */
    private LoadingDialogHelper progressDialog;
    /**
     * Sent to BuyActivity as the "buy_type" extra.
     */
    private int buyType;

    /**
     * The given items are copied into this fragment's own list, so later appends do not change the
     * caller's list.
     */
    public AudioDetailFragment(int buyType, List<AudioBookInfo> items, CompleteCallback callback) {
        this.buyType = buyType;
        this.callback = callback;
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress dialog is created here too, since both need the activity.
        deepLinkRouter = new DeepLinkRouter(getActivity(), spiceManager);
        ensureProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater
                .inflate(R.layout.fragment_audio_grid, container, false);
        // The refresh helper gets the callback from the constructor.
        setupRefresh(callback);
        setupGrid();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both managers must be started before any execute call made by the actions below.
        spiceManager.start(getActivity());
        librarySpiceManager.start(getActivity());
    }

    @Override
    public void onPause() {
        Log.d(AUDIO_TAG, "onPause");
        // Hides a loading dialog that is still shown so it does not outlive the screen.
        progressDialog.hide();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Ends the refresh indicator, asks both managers to stop and clears the image loader's
        // memory cache.
        setRefreshing(false);
        spiceManager.shouldStop();
        librarySpiceManager.shouldStop();
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    private void setupRefresh(CompleteCallback callback) {
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_refresh);
        refreshHelper = new SwipeRefreshHelper(getActivity(), refreshLayout, callback);
    }

    /**
     * Does nothing until onCreateView has built refreshHelper.
     */
    public void setRefreshing(boolean isRefreshing) {
        if (refreshHelper != null) {
            refreshHelper.finishRefresh(isRefreshing);
        }
    }

    private void setupGrid() {
        final GridView gridView = (GridView) rootView
                .findViewById(R.id.grid_view);

        adapter = new ArrayAdapter<WidgetInfo>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are rebound; new cells get audioActionListener so their buttons
                // reach this fragment.
                AudioBookListItemView itemView = (AudioBookListItemView) (convertView == null ? new AudioBookListItemView(getContext(), audioActionListener) : convertView);
                itemView.bind(items.get(position));
                return itemView;
            }

            @Override
            public int getCount() {
                return items != null ? items.size() : 0;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item title is passed in the widgetId argument.
                audioActionListener.onBookClicked(items.get(position), items.get(position).getTitle());
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, first visible 40, visible 8 and total 48 give 48 == 48, so
                // loadWidgets(48, 48) asks for the page after the loaded items. The nonzero check
                // keeps an empty grid (all zeros) from firing.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen != 0) && (lastInScreen == totalItemCount) && !loadingMore) {
                    // setItems clears this flag after a non-empty successful page, and a failure
                    // clears it too. After an empty page the flag stays true, so further
                    // scrolling requests nothing.
                    loadingMore = true;
                    loadWidgets(totalItemCount, 48);
                }
            }
        });
    }

    private void loadWidgets(int offset, int limit) {
        // Pages through the widget named by AppConfig.audioWidgetId with the given offset and
        // limit.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidget(AppConfig.audioWidgetId, offset, limit);
        spiceManager.execute(request, new RequestListener<ObAudioWidgetCoreRequestResult>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                loadingMore = false;
            }

            @Override
            public void onRequestSuccess(ObAudioWidgetCoreRequestResult result) {
                if (result != null && result.getResult().getWidgets().size() != 0) {
                    // New widgets are added to the current list, and setItems then refreshes the
                    // grid and clears the flag.
                    items.addAll(result.getResult().getWidgets());
                    setItems(items);
                }
            }
        });
    }

    public void setItems(List<AudioBookInfo> data) {
        // Only the reference is replaced; the adapter reads items on every call, so notifying it
        // is enough.
        items = data;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadingMore = false;
    }

    private void promptDownload(final AudioBookInfo book) {
        // When member tabs are on and the library fragment is found by its tag, its
        // recommendations are refreshed.
        if (FragmentTabs.memberEnabled) {
            ShelfSyncFragment libraryFragment = (ShelfSyncFragment) getFragmentManager().findFragmentByTag(getResources().getString(R.string.library_tab_tag));
            if (libraryFragment != null) {
                libraryFragment.updateRecommended();
            }
        }
        Resources resources = getActivity().getResources();
        // The text is prefix, a newline, the quoted title and the suffix, so a title Foo gives
        // prefix, then "Foo" suffix on the next line.
        String message = resources.getString(R.string.download_message_prefix) + "\n" +
                "\"" + book.getTitle() + "\" " + resources.getString(R.string.download_message_suffix);
        // The primary button does nothing; the secondary one opens the book through
        // AudioOfflineManager.
        DialogHelper.showDialog(getActivity(), true,
                resources.getString(R.string.download_title),
                message,
                resources.getString(R.string.primary_button),
                resources.getString(R.string.secondary_button),
                false,
                true,
                new DialogHelper.PrimaryCallback() {
                    @Override
                    public void onSelected() {

                    }
                },
                new DialogHelper.SecondaryCallback() {
                    @Override
                    public void onSelected() {
                        AudioOfflineManager.openBookFromService(getActivity(),
                                book,
                                librarySpiceManager,
                                new MagazineOpenDialog(getActivity()));
                    }
                });
    }

    private void openWidget(String widgetId) {
        // The helper is built with 4 and the current requestType, then loads the widget.
        ShopActionHelper helper = new ShopActionHelper(getActivity(), 4, requestType, spiceManager);
        helper.loadAudioWidget(widgetId);
    }

    private void openWidgetWithSku(String widgetId, String sku) {
        ShopActionHelper helper = new ShopActionHelper(getActivity(), 4, requestType, spiceManager);
        // The source must be set before loadAudioWidget so the helper can use it.
        helper.setSource(sku);
        helper.loadAudioWidget(widgetId);
    }

    private void ensureProgressDialog() {
        // Creates the dialog once; later calls keep the same instance.
        if (progressDialog == null) {
            progressDialog = new LoadingDialogHelper(getActivity());
        }
    }

    private void openBuyScreen(String itemId, String sku) {
        // BuyActivity reads the sku, widget id and buy type from these extras.
        Intent intent = new Intent(getActivity(), BuyActivity.class);
        intent.putExtra("buy_sku", sku);
        intent.putExtra("buy_widget_id", itemId);
        intent.putExtra("buy_type", buyType);
        startActivity(intent);
    }

    private void checkAndBuy(final String itemId, final String sku) {
        Resources resources = getActivity().getResources();
        // Checks the item with type 2 for the current user's token before any purchase screen is
        // opened.
        progressDialog.show(false, resources.getString(R.string.checking_item));
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryService().checkItemStatus(SessionManager.getInstance().getSession().getUser().getToken(), AppConfig.appFolderName, itemId, 2);
        spiceManager.execute(request, new RequestListener<AudioStatusResponse>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Toast.makeText(getActivity(), spiceException.toString(), Toast.LENGTH_LONG).show();
                progressDialog.hide();
            }

            @Override
            public void onRequestSuccess(AudioStatusResponse s) {
                progressDialog.hide();
                // A true value means the item may be bought, so the buy screen opens; false means
                // it is already owned.
                if (s.getData().isValue()) {
                    openBuyScreen(itemId, sku);
                } else {
                    Toast.makeText(getActivity(),
                            "You already have this item on your library.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showPurchaseOptions(AudioBookInfo audioItem) {
        // Reads the user before any branch, so a session user is needed. A Play build for members
        // shows the price list with true. A Play build for others adds free items and checks paid
        // ones. Other builds show the price list with false.
        boolean isMember = SessionManager.getInstance().getSession().getUser().isMember();
        if (AppConfig.isGooglePlayBuild()) {
            if (isMember) {
                PriceListDialog dialog = new PriceListDialog(
                        getActivity(),
                        new ProductPriceAdapter(audioItem),
                        isMember,
                        librarySpiceManager,
                        getActivity().getSupportFragmentManager(),
                        audioItem,
                        true);
                dialog.show(getFragmentManager(), "");
                // The listener is attached after show; its onDataLoaded opens the payment method
                // dialog.
                dialog.setDialogListener(purchaseDialogListener);
            } else {
                // A null item makes this branch do nothing.
                if (audioItem != null) {
                    if (audioItem.isFree()) {
                        addToLibrary(audioItem);
                    } else {
                        Log.d(PRICE_SCREEN_TAG, "ID : " + audioItem.getLinkId());
                        Log.d(PRICE_SCREEN_TAG, "SKU" + audioItem.getGooglePlayProductId());
                        // The link id is sent as a string together with the Google Play product
                        // id.
                        checkAndBuy(String.valueOf(audioItem.getLinkId()), audioItem.getGooglePlayProductId());
                    }
                }
            }
        } else {
            PriceListDialog dialog = new PriceListDialog(
                    getActivity(),
                    new ProductPriceAdapter(audioItem),
                    isMember,
                    librarySpiceManager,
                    getActivity().getSupportFragmentManager(),
                    audioItem,
                    false);
            dialog.show(getFragmentManager(), "");
            dialog.setDialogListener(purchaseDialogListener);
        }
    }

    private void addToLibrary(final AudioBookInfo audioItem) {
        // As in onFollowClicked, the dialog is hidden on both login branches.
        final LoadingDialogHelper loading = new LoadingDialogHelper(getActivity());
        loading.show(false, getString(R.string.adding_to_library));
        if (SessionManager.getInstance().getSession().isLoggedIn()) {
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryService().addToLibrary(SessionManager.getInstance().getSession().getUser().getToken(), audioItem.getLinkSegment(), 2);
            // Uses librarySpiceManager for the same add request that onFollowClicked sends through
            // spiceManager.
            librarySpiceManager.execute(request, new RequestListener<AudioStatusResponse>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    loading.hide();
                    Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onRequestSuccess(AudioStatusResponse s) {
                    loading.hide();
                    if (s.getData().isValue()) {
                        // On success the free download prompt follows; a false value shows the
                        // failure toast.
                        promptDownloadFree(audioItem);
                    } else {
                        Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            loading.hide();
        }
    }

    /**
     * Same prompt as promptDownload, but with no primary callback and with resources taken through
     * AppContextHolder.
     */
    private void promptDownloadFree(final AudioBookInfo book) {
        if (FragmentTabs.memberEnabled) {
            ShelfSyncFragment libraryFragment = (ShelfSyncFragment) getFragmentManager().findFragmentByTag(AppContextHolder.getStringRes(getActivity(), R.string.library_tab_tag));
            if (libraryFragment != null) {
                libraryFragment.updateRecommended();
            }
        }
        Resources resources = AppContextHolder.getResourcesFor(getActivity());
        String message = resources.getString(R.string.download_message_prefix) + "\n" +
                "\"" + book.getTitle() + "\" " + resources.getString(R.string.download_message_suffix);
        DialogHelper.showDialog(getActivity(), true,
                resources.getString(R.string.download_title),
                message,
                resources.getString(R.string.primary_button),
                resources.getString(R.string.secondary_button),
                false,
                true,
                null,
                new DialogHelper.SecondaryCallback() {
                    @Override
                    public void onSelected() {
                        AudioOfflineManager.openBookFromService(getActivity(),
                                book,
                                librarySpiceManager,
                                new MagazineOpenDialog(getActivity()));
                    }
                });
    }

    private void loadSample() {
        // Shown with cancelListener, so cancelling also stops playback and drops pending requests.
        progressDialog.show(false, "Loading", cancelListener);
        // The last path segment of the link is the audio id.
        int arrayLength = selectedItem.getLinkUrl().split("/").length;
        String linkId = selectedItem.getLinkUrl().split("/")[arrayLength - 1];
        // A link ending in "/audio/123" splits into segments whose last is "123", which gives id
        // 123. A non-numeric last segment makes parseInt throw NumberFormatException.
        selectedItem.setId(Integer.parseInt(linkId));
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = sampleService.getAudio(AppConfig.appFolderName, "" + selectedItem.getLinkId());
        // The result is cached under "audiosample" plus the link id for 7200000 ms, which is two
        // hours, so repeat loads within that time come from the cache.
        spiceManager.execute(request, "audiosample" + selectedItem.getLinkId(), 7200000L, new RequestListener<AudioDetailResponse>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.d(AUDIO_TAG, "REQUEST FAILED");
                progressDialog.hide();
                // Clearing the flag lets the next tap on this item try again.
                selectedItem.setActiveSample(false);
            }

            @Override
            public void onRequestSuccess(AudioDetailResponse s) {
                // Stored so that selecting the same audio id again replays it without a request.
                sampleInfo = s.getData();
                playSample();
            }
        });
    }

    private void playSample() {
        try {
            // The player comes from MediaPlayerManager and is shared. setDataSource needs it in
            // the idle state, so it is reset first.
            getPlayer().reset();
            getPlayer().setDataSource(sampleInfo.getSampleFileUrl());
            // prepareAsync returns at once; the prepared listener set below starts playback and
            // hides the dialog.
            getPlayer().prepareAsync();
            Log.d(AUDIO_TAG, "Preparing");
            getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                  @Override
                                                  public void onPrepared(MediaPlayer mediaPlayer) {
                                                      // Attaches the sample player to MusicService and
                                                      // records whether its music was playing before
                                                      // pausing it.
                                                      if (MusicService.getInstance() != null) {
                                                          MusicService.getInstance().attachPlayer(mediaPlayer, musicServiceListener);
                                                          if (MusicService.getInstance().isPlaying()) {
                                                              wasPlaying = true;
                                                          } else {
                                                              wasPlaying = false;
                                                          }
                                                      }
                                                      // Pauses the main music, then starts the sample.
                                                      MusicService.pauseInstance();
                                                      mediaPlayer.start();
                                                      progressDialog.hide();
                                                  }
                                              }

            );
            getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // On completion the player is detached from MusicService, its music resumes if
                    // it had been playing, and the sample state is cleared.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(null, musicServiceListener);
                    }
                    if (wasPlaying) {
                        MusicService.playInstance();
                    }
                    stopPlayback();
                }
            });
        } catch (IOException e) {
            // Thrown by setDataSource; the dialog is hidden and the item is no longer marked
            // active.
            e.printStackTrace();
            progressDialog.hide();
            selectedItem.setActiveSample(false);
        }
    }

    /**
     * Every call goes through the manager, so all steps act on the one shared player.
     */
    private MediaPlayer getPlayer() {
        return MediaPlayerManager.getInstance().getPlayer();
    }

    /**
     * Clears the active flag first. The player is stopped and reset only while playing, so a
     * player that is still preparing is left as it is.
     */
    public void stopPlayback() {
        if (selectedItem != null)
            selectedItem.setActiveSample(false);
        if (getPlayer().isPlaying()) {
            getPlayer().stop();
            getPlayer().reset();
        }
    }

    /**
     * Set in the constructor and handed to SwipeRefreshHelper in onCreateView.
     */
    private CompleteCallback callback;
}
