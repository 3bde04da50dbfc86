/*
 * Shows a sortable, paged grid of audiobooks from a widget request, fills in their prices, and
 * plays short audio samples through a shared MediaPlayer. loadDefaultData fetches the first page,
 * stores it in items, starts fetchPrices and binds the grid through setSortMode(0). Scrolling to
 * the end calls loadMore, which appends the next page and requests prices again. Prices arrive
 * asynchronously and are written onto the items grouped in itemsByCode, then the adapter is
 * refreshed through the handler. Row actions reach itemListener, which routes them to deep links,
 * shop helpers, library and purchase dialogs, or the sample player. A sample pauses MusicService
 * while it plays, and afterwards MusicService is resumed if it had been playing; showProgress is
 * the shared stop path.
 */
package melnevex.libv3.ui.audio2;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.config.AppConfig;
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
import melnevex.libv3.ui.audiobook.AudioBookListItemView;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.dialog.MagazineOpenDialog;
import melnevex.libv3.ui.base.dialog.PaymentMethodDialog;
import melnevex.libv3.ui.base.dialog.PriceListDialog;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.common.SortedListFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.MediaPlayerManager;
import melnevex.libv3.utilities.OfflineStorageManager;
import melnevex.libv3.utilities.ShopActionHelper;

public class AudioCategoriesFragment extends SortedListFragment<AudioBookInfo> {

    /**
     * Last successful first-page result. Its title is passed as the widget title when a grid cell
     * is tapped, so cell taps need the first load to have succeeded.
     */
    private ObAudioWidgetCoreRequestResult widgetResult;

    // sample
    private AudioBookDetail currentSample;
    /**
     * Read when the fragment is constructed, so SessionManager must already hold a service at that
     * point.
     */
    private AudioService sampleService = SessionManager.getInstance().getService().getAudioService();

    /**
     * Item whose sample was last requested. Its active-sample flag drives the toggle in
     * onBookSelected, and showProgress clears it.
     */
    private AudioBookInfo selectedAudio;

    private boolean isRefreshing = false;

    /**
     * Groups items by product code so that one price result can be written onto every item sharing
     * that code. fetchPrices fills it, and it is kept for the fragment's lifetime.
     */
    private Map<String, List<AudioBookInfo>> itemsByCode = new HashMap<>();
    /**
     * Bound to the looper of the thread that constructs the fragment. applyPrices posts the
     * adapter refresh through it so the view update runs on that thread.
     */
    private Handler handler = new Handler();
    private String logTag = "AudioCategoriesMainSortItem ";
    /**
     * True when MusicService was playing at the moment a sample finished preparing. The completion
     * listener and showProgress then restart MusicService.
     */
    private boolean resumeAfterSample = false;

    /**
     * Attached to the loading dialog shown by loadSample. Cancelling the dialog stops the sample,
     * resets the shared player and cancels pending requests on both spice managers, so a pending
     * sample request does not go on to start playback.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            showProgress();
            getPlayer().reset();
            if (spiceManager.getPendingRequestCount() > 0) spiceManager.cancelAllRequests();
            if (melnevexSpiceManager.getPendingRequestCount() > 0) melnevexSpiceManager.cancelAllRequests();
        }
    };
    /**
     * Code of the last row action, passed to ShopActionHelper. Each handler sets it before
     * delegating, for example 3 for a dropdown selection and 5 for the library action.
     */
    private int actionType = -1;

    /**
     * Receives every action from the AudioBookListItemView rows; bindGridView hands it to each row
     * it creates.
     */
    private AudioBookActionListener itemListener = new AudioBookActionListener() {
                @Override
                public void onBookClicked(AudioBookInfo audioBookInfo, String title) {
            // Stops any playing sample before leaving for the item's audio widget deep link.
            showProgress();
            new DeepLinkRouter(getActivity(), spiceManager).openAudioWidget(audioBookInfo.getLinkUrl(),title);
                }

                @Override
                public void onLabel(String deepLink, String title) {
                    showProgress();
            new DeepLinkRouter(getActivity(),spiceManager).openDeepLinkWithTitle(deepLink,title);
                }

        @Override
        public void onBookMoved(AudioBookInfo audioBookInfo, String title, AudioBookInfo sampleInfo, int position) {
            showProgress();
            new DeepLinkRouter(getActivity(), spiceManager).openAudioWidget(audioBookInfo.getLinkUrl(),title);
        }

        @Override
                public void onBookSelected(AudioBookInfo audioBookInfo) {
                    // Toggle: if a sample is active, it is stopped first. Selecting the same item
                    // again ends here, so a second tap only stops playback, while another item
                    // falls through and starts its own sample.
                    if ((selectedAudio != null) && selectedAudio.isActiveSample()) {
                        showProgress();
                        if (selectedAudio.getLinkId() == audioBookInfo.getLinkId()) return;
                    }

                    selectedAudio = audioBookInfo;
                    selectedAudio.setActiveSample(true);
                    // The last loaded detail is reused when its audio id matches this item, so
                    // replaying skips the network request. Any other item goes through loadSample.
                    if (currentSample != null && currentSample.getAudioId() == selectedAudio.getLinkId()) {
                        loadingDialog.show(false, "Loading");
                        playSample();
                    } else {
                        loadSample();
                    }
                }

        @Override
        public void onDropdownSelected(String deepLink, FilterDropdown filter) {
            // Dropdown selection and the category, share, rate and report actions all load the
            // link as an audio widget through showMessage; they differ only in actionType.
            actionType = 3;
            showMessage(deepLink);
        }

                @Override
                public void onDropdownItemSelected(String deepLink, FilterDropdown filter, int position) {
                    actionType = 4;
                    // Built with the same leading arguments as in showMessage, but removes the
                    // linked item from the wish list.
                    new ShopActionHelper(getActivity(),
                            4,
                            actionType,
                            spiceManager)
                            .removeFromWishListByUrl(deepLink);
                }

                @Override
                public void onPopupShown(String deepLink, FilterDropdown filter) {
                    actionType = 2;
                    // This helper is built with 1 rather than the 4 used elsewhere, and runs three
                    // calls in order: purchase state for the filter, share, then widget load.
                    ShopActionHelper help = new ShopActionHelper(getActivity(),
                            1,
                            actionType,
                            spiceManager);
                    help.fetchPurchaseState(deepLink, filter);
                    help.shareAudio(deepLink);
                    help.loadAudioWidget(deepLink);
                }

                @Override
                public void onLibraryClicked(AudioBookInfo audioBookInfo) {
                    actionType = 5;
                    OfflineStorageManager manager = OfflineStorageManager.getInstance();
                    // Checks offline storage for this item under the current user's id. A book
                    // already in the library opens through AudioOfflineManager; any other book
                    // shows the price list so it can be bought.
                    boolean hasInLibrary = manager.isInLibrary(getActivity(),
                            4,
                            audioBookInfo.getLinkSegment(),
                            SessionManager.getInstance().getSession().getUserInfo().getUserId());
                    if (hasInLibrary) {
                        AudioOfflineManager.openBookFromService(getActivity(),
                                audioBookInfo,
                                melnevexSpiceManager,
                                new MagazineOpenDialog(getActivity()));
                    } else {
                        showPurchaseDialog(audioBookInfo);
                    }
                }

                @Override
                public void onCategoryClicked(AudioBookInfo audioBookInfo, String afterTab) {
                    actionType = 7;
                    showMessage(audioBookInfo.getLinkUrl());
                }

                @Override
                public void onShareClicked(AudioBookInfo audioBookInfo) {
                    actionType = 8;
                    showMessage(audioBookInfo.getLinkUrl());
                }

                @Override
                public void onRateClicked(AudioBookInfo audioBookInfo) {
                    actionType = 9;
                    showMessage(audioBookInfo.getLinkUrl());
                }

                @Override
                public void onReportClicked(AudioBookInfo audioBookInfo) {
                    actionType = 10;
                    showMessage(audioBookInfo.getLinkUrl());
                }

                @Override
                public void onFollowClicked(final AudioBookInfo audioBookInfo) {
                    // The progress dialog is shown before the login check and hidden on every
                    // path: when not logged in, on request failure, and on success after
                    // handleStatus.
                    final LoadingDialogHelper progress = new LoadingDialogHelper(getActivity());
                    progress.show(false, getString(R.string.adding_mag));
                    if (SessionManager.getInstance().getSession().isLoggedIn()) {
                        // Adds the item to the library with the session token. The response is
                        // read as an AudioStatusResponse, and its data value tells whether the add
                        // worked.
                        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryService().addToLibrary(
                                SessionManager.getInstance().getSession().getUserInfo().getToken(),
                                audioBookInfo.getLinkSegment(), 2);

                        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
                            @Override
                            public void onRequestSuccess(Object status) {
                                handleStatus((AudioStatusResponse) status);
                            }

                            @Override
                            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                                progress.hide();
                                Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                            }

                            public void handleStatus(AudioStatusResponse status) {
                                progress.hide();
                                // A completed request can still report failure through a false
                                // value, which gets the same toast as a network failure.
                                if (status.getData().isValue()) {
                                    Toast.makeText(getActivity(), "Added to your library", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        progress.hide();
                    }
                }

                @Override
                public void onRemoveClicked(AudioBookInfo audioBookInfo) {
                    actionType = 14;
                    // Opens the item through the offline manager, the same call onLibraryClicked
                    // makes for a book already in the library.
                    AudioOfflineManager.openBookFromService(getActivity(),
                            audioBookInfo,
                            melnevexSpiceManager,
                            new MagazineOpenDialog(getActivity()));
                }

                // Delegates to onBookSelected, so the item menu toggles the sample like a
                // selection.
                @Override
                public void onMoreClicked(AudioBookInfo audioBookInfo, View anchor) {
                    onBookSelected(audioBookInfo);
                }
            };
    /**
     * Passed to PriceListDialog. onDataLoaded is the only callback with code; every other callback
     * is empty.
     */
    private ShopViewCallbacks dialogListener = new ShopViewCallbacks() {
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
                public void onLinkOpened(String title, String link, int tabId) {

                }

                @Override
                public void onBookClicked(BookInfo info, int position) {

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
                public void onLogin() {

                }

                @Override
                public void onLogout() {

                }

                @Override
                public void onDataLoaded() {
                    // Runs when the price list dialog reports its data loaded, and goes straight
                    // on to choosing a payment method.
                    new PaymentMethodDialog(getActivity(), spiceManager).show(getFragmentManager(), "");
                }

                @Override
                public void onRetry() {

                }

                @Override
                public void showMessage(String message) {

                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {

                }

                @Override
                public void onWidgetSelected(WidgetInfo info, int position) {

                }

                @Override
                public void setLoadingVisible(String message, boolean visible) {

                }

                @Override
                public void onSettings() {

                }

                @Override
                public void onHelp() {

                }

                @Override
                public void onSearch() {

                }

                @Override
                public void onRefresh() {

                }

        @Override
        public void onPrevious() {

        }

        @Override
        public void onNext() {

        }

        @Override
        public void onPageChanged(int pageIndex) {

        }

        @Override
        public void onShelfItemClicked(View view, String penName, String bookTitle, int position) {

        }

        @Override
        public void onShelfItemLongClicked(View view, String penName, String bookTitle, int position) {

        }

        @Override
        public void onShelfItemMenu(View view, String penName, String bookTitle, int position) {

        }

        @Override
        public void onShelfItemFavorite(View view, String itemId, String bookTitle, int position) {

        }

        @Override
        public void onShelfItemRemoved(View view, String itemId, String bookTitle, int position) {

        }

        @Override
        public void onShelfItemDownloaded(View view, String itemId, String bookTitle, int position) {

        }

        @Override
        public void onShelfItemPreview(View view, String itemId, String linkName, int position) {

        }

        @Override
        public void onShelfItemDetails(View view, String itemId, String bookTitle, int position) {

        }


    };
    /**
     * When MusicService reports a stop while it holds the sample player, the sample is ended
     * through showProgress.
     */
    private MusicService.PlaybackCallback playerListener =
            new MusicService.PlaybackCallback() {
                @Override
                public void onStop() {
                    showProgress();
                }
            };

    public AudioCategoriesFragment(int callType, FragmentCallback subFragmentHolder) {
        // Both arguments go straight to SortedListFragment.
        super(callType, subFragmentHolder);
    }

    @Override
    public void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The superclass builds rootView and the sort controls; this screen shows the date, price
        // and title sort buttons and the filter layout.
        dateButton.setVisibility(View.VISIBLE);
        priceButton.setVisibility(View.VISIBLE);
        titleButton.setVisibility(View.VISIBLE);
        filterLayout.setVisibility(View.VISIBLE);
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    protected void loadDefaultData() {
        // Requests the first page of the widget. loadMore asks for the same path with an offset
        // and a limit.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().
                requestAudioWidget("app/YOUR_APP_ID/widget/internaltest");
        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                handleResult((ObAudioWidgetCoreRequestResult) result);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                // Success and failure both dismiss dialogs and end a refresh in progress, so the
                // refresh indicator stops even when loading fails.
                dismissDialogs();
                if (isLoading) {
                    isLoading = false;
                    stopRefreshing();
                }
                Toast.makeText(getActivity(), "Fail to load", Toast.LENGTH_LONG).show();
            }

            public void handleResult(ObAudioWidgetCoreRequestResult result) {
                dismissDialogs();
                if (isLoading) {
                    isLoading = false;
                    stopRefreshing();
                }
                // Only a result with an item list replaces items. A missing or malformed result
                // leaves the previous list and the progress state unchanged.
                if (hasItems(result)) {
                    widgetResult = result;
                    // The result's own list becomes items. Prices are requested for it, and
                    // ensureDialog then binds the grid unsorted through setSortMode(0).
                    items = result.getResult().getItems();
                    fetchPrices(items);
                    ensureDialog();
                    hideProgress();
                }
            }
        });
    }

    private boolean hasItems(ObAudioWidgetCoreRequestResult result) {
        boolean has;
        try {
            // Any exception while reading the result, such as a null result, counts as having no
            // items.
            has = result.getResult() != null && result.getResult().getItems() != null;
        } catch (Exception ex) {
            has = false;
        }
        return has;
    }

    private void showItems(List<AudioBookInfo> items) {
        // Called after a page is appended. It refreshes the current adapter and clears loadPending
        // so the next scroll can load again.
        this.items = items;
        adapter.notifyDataSetChanged();
        loadPending = false;
    }


    private void ensureDialog() {
        applySortButtonStyles();
    }

    private void applySortButtonStyles() {

        // Mode 0 binds the grid in server order; the superclass then refreshes the sort buttons.
        setSortMode(0);

        updateSortButtons();
    }

    @Override
    protected void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        // Each sorting case copies items into a new list before sorting, so the service's list
        // keeps its order, and then rebinds the grid with a fresh adapter. Modes 2 and 6 sort by
        // sale date, 3 and 7 by price, and 4 and 8 by title, ascending then descending. Mode 0
        // rebinds without sorting, and any other value only records the mode.
        switch (this.sortMode) {
            case 2:// Date Sort Ascending
                List<AudioBookInfo> newItems = new ArrayList<AudioBookInfo>(items);
                Collections.sort(newItems, new Comparator<AudioBookInfo>() {
                    @Override
                    public int compare(AudioBookInfo infoA, AudioBookInfo infoB) {
                        // Uses the sale dates' own compareTo with the first item on the left; the
                        // descending case swaps the operands.
                        return infoA.getSaleDate().compareTo(infoB.getSaleDate());
                    }
                });
                items = newItems;
                bindGridView();
                break;
            case 3:// If Price Sort Ascending
                ArrayList<AudioBookInfo> items2 = new ArrayList<AudioBookInfo>(items);
                Collections.sort(items2, new Comparator<AudioBookInfo>() {
                    @Override
                    public int compare(AudioBookInfo infoA, AudioBookInfo infoB) {
                        // Ascending price: items without a price sort before priced ones and tie
                        // with each other. For example, prices 30, none, 10 become none, 10, 30.
                        int comp = (infoB.getPriceInfo() == null) ? 0 : -1;
                        if ((infoA.getPriceInfo() != null)) {
                            if ((infoB.getPriceInfo() != null)) {
                                double infoAPrice = infoA.getPriceInfo().getPrice();
                                double infoBPrice = infoB.getPriceInfo().getPrice();
                                if (infoAPrice > infoBPrice) {
                                    comp = 1;
                                } else if (infoAPrice < infoBPrice) {
                                    comp = -1;
                                } else {
                                    comp = 0;
                                }
                            } else {
                                comp = 1;
                            }
                        }
                        return comp;
                    }
                });
                items = items2;
                bindGridView();
                break;
            case 4:// Title Sort Ascending
                ArrayList<AudioBookInfo> items3 = new ArrayList<AudioBookInfo>(items);
                Collections.sort(items3, new Comparator<AudioBookInfo>() {
                    @Override
                    public int compare(AudioBookInfo infoA, AudioBookInfo infoB) {
                        int comp = 0;

                        // String.compareTo orders by UTF-16 code units, so uppercase titles sort
                        // before lowercase ones, and a null title on the left throws.
                        comp = infoA.getTitle().compareTo(infoB.getTitle());

                        return comp;
                    }
                });
                items = items3;
                bindGridView();

                break;
            case 6:// Date Sort Descending
                ArrayList<AudioBookInfo> items4 = new ArrayList<AudioBookInfo>(items);
                Collections.sort(items4, new Comparator<AudioBookInfo>() {
                    @Override
                    public int compare(AudioBookInfo infoA, AudioBookInfo infoB) {
                        int comp = 0;
                        comp = infoB.getSaleDate().compareTo(infoA.getSaleDate());
                        return comp;
                    }
                });
                items = items4;
                bindGridView();
                break;
            case 7:// Price sort Descending
                ArrayList<AudioBookInfo> items5 = new ArrayList<AudioBookInfo>(items);
                Collections.sort(items5, new Comparator<AudioBookInfo>() {
                    @Override
                    public int compare(AudioBookInfo infoA, AudioBookInfo infoB) {
                        // Descending price: the two prices are read swapped so that larger prices
                        // come first, and items without a price go last. For example, 30, none, 10
                        // become 30, 10, none.
                        int comp = (infoB.getPriceInfo() == null) ? 0 : 1;
                        if ((infoA.getPriceInfo() != null)) {
                            if ((infoB.getPriceInfo() != null)) {
                                double infoAPrice = infoB.getPriceInfo().getPrice();
                                double infoBPrice = infoA.getPriceInfo().getPrice();
                                if (infoAPrice > infoBPrice) {
                                    comp = 1;
                                } else if (infoAPrice < infoBPrice) {
                                    comp = -1;
                                } else {
                                    comp = 0;
                                }
                            } else {
                                comp = -1;
                            }
                        }
                        return comp;
                    }
                });
                items = items5;
                bindGridView();

                break;
            case 8:// Title sort Descending
                ArrayList<AudioBookInfo> items6 = new ArrayList<AudioBookInfo>(items);
                Collections.sort(items6, new Comparator<AudioBookInfo>() {
                    @Override
                    public int compare(AudioBookInfo infoA, AudioBookInfo infoB) {
                        int comp = 0;
                        comp = infoB.getTitle().compareTo(infoA.getTitle());
                        return comp;
                    }
                });
                items = items6;
                bindGridView();
                break;
            case 0:

                bindGridView();

                break;
            default:
                break;
        }
        // Any sort change clears loadPending, so the rebuilt grid can trigger a page load again.
        loadPending = false;
    }

    private void bindGridView() {
        GridView gridView = (GridView) rootView.findViewById(R.id.grid_view);
        // A new adapter is made on every bind. It reads the fragment's items field in getView and
        // getCount rather than its own storage, so reassigning items and calling
        // notifyDataSetChanged is enough to refresh it.
        adapter = new ArrayAdapter<AudioBookInfo>(getActivity(), 0) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                AudioBookListItemView view = (AudioBookListItemView) convertView;

                // Recycled rows are rebound in place. A new row gets itemListener so its actions
                // reach this fragment.
                if (view == null) {
                    view = new AudioBookListItemView(getContext(), itemListener);
                }
                view.bind(items.get(position));
                return view;
            }

            @Override
            public int getCount() {
                return items == null ? 0 : items.size();
            }
        };

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a cell opens that item's audio widget deep link, using the first-page
                // widget title.
                openSample(items.get(position).getLinkUrl(), widgetResult.getResult().getTitle(), items, position);
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // request the next page once the last item becomes visible
                int lastItem = firstVisibleItem + visibleItemCount;
                // With no rows laid out, lastItem is 0 and would match an empty totalItemCount;
                // skipping that case keeps an empty grid from starting a load.
                if (lastItem == 0) return;
                // Example: first visible item 15 with 5 visible gives 20, so with 20 items loaded
                // and nothing pending, loadMore(20, 20) asks for up to 20 more from offset 20.
                // loadPending is set before the request so repeated scroll callbacks send no
                // duplicates.
                if ((lastItem == totalItemCount) && !loadPending) {
                    loadPending = true;
                    loadMore(totalItemCount, 20);
                }
            }
        });
    }

    private void openSample(String deeplink, String widgetId, List<AudioBookInfo> items, int position) {
        new DeepLinkRouter(getActivity(),spiceManager).openAudioWidget(deeplink,widgetId);
    }


    private void loadMore(int offset, int limit) {
        loadPending = true;
        // Same widget path as loadDefaultData, with an offset and a page size added.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().
                requestAudioWidget("app/YOUR_APP_ID/widget/internaltest", offset, limit);
        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                handleMore((ObAudioWidgetCoreRequestResult) result);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                // A failed page clears loadPending, so the next scroll to the end retries.
                loadPending = false;
            }

            public void handleMore(ObAudioWidgetCoreRequestResult result) {
                // An empty page leaves loadPending set, so no further page is requested from
                // scrolling until a sort change clears the flag.
                if (result.getResult().getItems().size() != 0) {

                    // New items are appended to the current list, which after a sort is the sorted
                    // copy. Prices are then requested again for the whole list.
                    items.addAll(result.getResult().getItems());
                    showItems(items);
                    fetchPrices(items);
                }
            }
        });
    }


    /**
     * Price Extensions
     */

    private void fetchPrices(List<AudioBookInfo> items) {
        AudioPriceService priceService = new AudioPriceService(getActivity(), spiceManager);
        List<PriceInfo> prices = new ArrayList<>();
        ArrayList<String> codes = new ArrayList<>();
        // Items without a product code are skipped. Each coded item joins its group in itemsByCode
        // and its code is queued, so two items sharing a code queue it twice and both receive the
        // price.
        for (AudioBookInfo item : items) {
            String code = item.getPaysbuyProductId();
            if (code == null || code.isEmpty()) continue;
            codes.add(code);
            List<AudioBookInfo> group = itemsByCode.get(code);
            if (group == null) {
                group = new ArrayList<>();
                itemsByCode.put(code, group);
            }
            group.add(item);
            Log.i(logTag, "Mapping : " + code + " \n with : " + item.getTitle() + " \n and Free value is " + item.isFree());
        }
        // The callback copies the returned prices and applies them through the shared itemsByCode
        // map, which also holds items from earlier calls.
        priceService.loadPrices(codes, new AudioPriceService.PriceCallback() {
            @Override
            public void onSuccess(ArrayList<PriceInfo> items) {
                prices.clear();
                prices.addAll(items);
                Log.i(logTag, "onRequestPriceSuccess : ");
                applyPrices(prices, itemsByCode);
            }

            @Override
            public void onError() {
                Log.i(logTag, "onRequestPriceFail");
            }
        });
    }

    private void applyPrices(List<PriceInfo> items, Map<String, List<AudioBookInfo>> itemMap) {
        // Each price is converted by parseToolderPrice and written onto every item grouped under
        // its code. The adapter refresh is then posted to the handler, so it runs on the handler's
        // thread after all items are updated.
        for (PriceInfo priceInfo : items) {
            List<AudioBookInfo> infos = itemMap.get(priceInfo.getCode());
            for (AudioBookInfo info : infos) {
                info.setPriceInfo(priceInfo.parseToolderPrice());
                Log.i(logTag, "onRequestPriceSuccess : price " + priceInfo.getPriceText());
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                // The price sort button is enabled only here, once prices are on the items.
                priceButton.setEnabled(true);
            }
        });
    }

    private void showMessage(String linkUrl) {
        // Loads the link as an audio widget through ShopActionHelper, tagged with the current
        // actionType.
        new ShopActionHelper(getActivity(),
                4,
                actionType,
                spiceManager)
                .loadAudioWidget(linkUrl);
    }

    private void showPurchaseDialog(AudioBookInfo audioBookInfo) {
        FragmentActivity activity = getActivity();
        boolean isMember = SessionManager.getInstance().getSession().getUserInfo().isMember();
        // Builds the price list for this single item using the user's membership status.
        // dialogListener is attached after showing, so the dialog's onDataLoaded can open the
        // payment method choice.
        PriceListDialog dialog = new PriceListDialog(activity,
                new ProductPriceAdapter(audioBookInfo),
                isMember,
                melnevexSpiceManager,
                getActivity().getSupportFragmentManager(),
                audioBookInfo,
                false);
        dialog.show(getFragmentManager(), "");
        dialog.setDialogListener(dialogListener);
    }

    /**
     *
     * Sample player
     *
     */
    public void showProgress() {
        // Stops the sample. The active flag is cleared first so rows redraw as idle; then, only if
        // the shared player is playing, it is stopped and reset, MusicService restarts if it had
        // been playing before the sample, and the grid refreshes.
        if (selectedAudio != null) {
            selectedAudio.setActiveSample(false);
        }
        if (getPlayer().isPlaying()) {
            getPlayer().stop();
            getPlayer().reset();
            if (resumeAfterSample) {
                MusicService.playInstance();
            }
            adapter.notifyDataSetChanged();
        }
    }

    private MediaPlayer getPlayer() {
        // MediaPlayerManager provides the shared player, which MusicService also holds while a
        // sample plays.
        return MediaPlayerManager.getInstance().getPlayer();
    }

    private void loadSample() {
        // The dialog is cancelable, and cancelling it goes through cancelListener, which stops
        // playback and cancels pending requests.
        loadingDialog.show(false, "Loading", cancelListener);
        // the last path segment of the link is the audio id
        String[] splits = selectedAudio.getLinkUrl().split("/");
        // Example: a link ending in /audio/345 gives "345", which parses to 345. A non-numeric
        // last segment makes parseInt throw NumberFormatException before any request is sent.
        String linkId = splits[splits.length - 1];
        selectedAudio.setId(Integer.parseInt(linkId));
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = sampleService.getAudio(AppConfig.appFolderName, "" + selectedAudio.getLinkId());
        // The detail is cached under a key per item for 7200000 ms (two hours), so requesting the
        // same item within that time can be answered from the RoboSpice cache.
        spiceManager.execute(request, "audiosample" + selectedAudio.getLinkId(), 7200000L, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                handleDetail((AudioDetailResponse) result);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                Log.d("Audio.Sample", "REQUEST FAILED");
                loadingDialog.hide();
                // On failure the item is no longer marked as having an active sample, so the next
                // tap loads it again.
                selectedAudio.setActiveSample(false);
            }

            public void handleDetail(AudioDetailResponse detail) {
                // Kept in currentSample so that onBookSelected can replay it without another
                // request.
                currentSample = detail.getData();
                playSample();
            }
        });
    }


    private void playSample() {
        // Playback is asynchronous: prepareAsync returns at once, and the prepared listener later
        // starts the player and hides the loading dialog.
        try {
            // setDataSource is only valid on a player in its idle state, so the shared player is
            // reset first.
            getPlayer().reset();
            getPlayer().setDataSource(currentSample.getSampleFileUrl());
            getPlayer().prepareAsync();
            Log.d("Audio.Sample", "Preparing");
            getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Hands the prepared player to MusicService so that its stop callback reaches
                    // playerListener, and records whether music was playing so it can be resumed
                    // later. The service is then paused before the sample starts.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(mp, playerListener);
                        if (MusicService.getInstance().isPlaying()) {
                            resumeAfterSample = true;
                        } else {
                            resumeAfterSample = false;
                        }
                    }
                    MusicService.pauseInstance();
                    mp.start();
                    loadingDialog.hide();
                }
            });

            getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Detaches the sample player from MusicService and resumes music if it had
                    // been playing. The following showProgress only clears the active flag,
                    // because the player has already stopped.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(null, playerListener);
                    }
                    if (resumeAfterSample) {
                        MusicService.playInstance();
                    }
                    showProgress();
                }
            });
        } catch (IOException e) {
            // Failures from setDataSource land here. The dialog is hidden and the item unmarked so
            // the UI does not stay in the loading state.
            e.printStackTrace();
            loadingDialog.hide();
            selectedAudio.setActiveSample(false);
        }
    }
}
