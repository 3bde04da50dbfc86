/*
 * Shows the audiobooks of one configured audio widget in a sortable grid, plays short samples
 * through a shared media player, and sends item actions to deep links, the library or purchase
 * dialogs. loadDefaultData fetches the first page and stores it in items. requestPrices then looks
 * up prices by product code, and applyPrices writes them onto those same book objects before
 * refreshing the grid on the handler's thread. setSortMode reorders a copy of items and rebuilds
 * the grid adapter, whose scroll listener pages in more books. Selecting a book runs loadSample
 * then preparePlayer, and ensureDialog stops that sample; selectedItem, sample and
 * playingViaService carry the sample state between these callbacks.
 */
package melnevex.libv3.ui.audiocategory;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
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
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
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

/**
 * items, adapter, spiceManager, melnevexSpiceManager, loadingDialog, rootView, the sort buttons,
 * lastQuery and loadPending are not declared here, so they come from the SortedListFragment base.
 */
public class AudioCategoriesFragment extends SortedListFragment<AudioBookInfo> {

    /**
     * Holds the last successful first-page response; its title becomes the parent title when a
     * grid cell is tapped, so a tap before the first load succeeds has no title source.
     */
    private ObAudioWidgetCoreRequestResult audioWidgetResult;
    /**
     * Holds the sample detail loaded most recently. onBookSelected reuses it when the same book is
     * chosen again, so no second request is sent for it.
     */
    private AudioBookDetail sample;
    /**
     * Holds the book whose sample is loading or playing. Its active-sample flag is what
     * onBookSelected checks to decide between stopping and switching.
     */
    private AudioBookInfo selectedItem;
    private List<ObAudioWidgetCoreRequestResult> widgetResults = new ArrayList<>();
    /**
     * Fetched from the session singleton when the fragment is constructed, so the session service
     * must already exist by then. It only builds getAudio requests; spiceManager executes them.
     */
    private AudioService sampleSpiceManager = SessionManager.getInstance().getService().getAudioService();
    private boolean loading = false;
    /**
     * Maps each product code to every book carrying it. Entries are never removed, and loadMore
     * passes the whole list back to requestPrices, so already mapped books are appended again and
     * simply receive the same price more than once.
     */
    private Map<String, List<AudioBookInfo>> itemsByCode = new HashMap<>();
    /**
     * Created on the thread that constructs the fragment. The price callback posts its adapter
     * refresh here.
     */
    private Handler handler = new Handler();
    private String logTag = "AudioCategoriesMainSortItem ";
    /**
     * Records whether MusicService was playing when the sample started. When it is true, the
     * service is resumed after the sample finishes or is stopped.
     */
    private boolean playingViaService = false;

    /**
     * Attached to the loading dialog shown by loadSample. Cancelling the dialog stops any sample,
     * resets the shared player and cancels outstanding requests on both request managers, so no
     * pending sample request goes on to prepare the player.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Stop the sample and cancel pending requests
            ensureDialog();
            getPlayer().reset();
            if (spiceManager.getPendingRequestCount() > 0) {
                spiceManager.cancelAllRequests();
            }
            if (melnevexSpiceManager.getPendingRequestCount() > 0) {
                melnevexSpiceManager.cancelAllRequests();
            }
        }
    };

    /**
     * Holds the code of the last menu action and is passed to ShopActionHelper. The menu-related
     * handlers below set their own value before acting; onBookClicked, onLabel, onBookMoved and
     * onFollowClicked leave it as it was.
     */
    private int menuAction = -1;

    /**
     * Receives actions from each grid cell. The navigation handlers call ensureDialog first so a
     * playing sample stops before the screen changes.
     */
    private AudioBookActionListener itemActionListener = new AudioBookActionListener() {
        @Override
        public void onBookClicked(AudioBookInfo book, String label) {
            ensureDialog();
            DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager);
            router.openAudioWidget(book.getLinkUrl(), label);
        }

        @Override
        public void onLabel(String linkUrl, String label) {
            ensureDialog();
            DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager);
            router.openDeepLinkWithTitle(linkUrl, label);
        }

        @Override
        public void onBookMoved(AudioBookInfo book, String parentWidgetTitle, AudioBookInfo book2, int position) {
            ensureDialog();
            DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager);
            router.openAudioWidget(book.getLinkUrl(), parentWidgetTitle);
        }

        // Works as a toggle. Choosing the book whose sample is active only stops it, while
        // choosing another book stops the current sample and starts the new one. Example: tap book
        // 42 and loadSample runs; tap 42 again and ensureDialog stops it and returns; tap 42 a
        // third time and sample.getAudioId() is 42, so preparePlayer runs with no request.
        @Override
        public void onBookSelected(final AudioBookInfo book) {
            if (selectedItem != null && selectedItem.isActiveSample()) {
                ensureDialog();
                if (selectedItem.getLinkId() == book.getLinkId()) {
                    return;
                }
            }

            selectedItem = book;
            selectedItem.setActiveSample(true);

            // The cached detail is reused only when its audio id matches; any other book goes
            // through loadSample.
            if (sample != null && sample.getAudioId() == selectedItem.getLinkId()) {
                loadingDialog.show(false, "Loading");
                preparePlayer();
                return;
            }

            loadSample();
        }

        @Override
        public void onDropdownSelected(String linkUrl, FilterDropdown view) {
            menuAction = 3;
            showMessage(linkUrl);
        }

        @Override
        public void onDropdownItemSelected(String linkUrl, FilterDropdown view, int offset) {
            menuAction = 4;
            // Same helper as showMessage but removes the link from the wish list. Action code 4 is
            // set just before it.
            ShopActionHelper actionHelper = new ShopActionHelper(getActivity(), 4, menuAction, spiceManager);
            actionHelper.removeFromWishListByUrl(linkUrl);
        }

        @Override
        public void onPopupShown(String linkUrl, FilterDropdown menuView) {
            menuAction = 2;
            // The purchase-state lookup, share and widget load all run on one helper, in that
            // order, for the same link.
            ShopActionHelper actionHelper = new ShopActionHelper(getActivity(), 1, menuAction, spiceManager);
            actionHelper.fetchPurchaseState(linkUrl, menuView);
            actionHelper.shareAudio(linkUrl);
            actionHelper.loadAudioWidget(linkUrl);
        }

        // Opens the book from offline storage when the local library already holds its link
        // segment for the current user under mode 4. Otherwise it offers the price list for
        // purchase. It reads the user profile, so a session user must exist.
        @Override
        public void onLibraryClicked(AudioBookInfo book) {
            menuAction = 5;
            final String uid = book.getLinkSegment();
            int mode = 4;
            OfflineStorageManager manager = OfflineStorageManager.getInstance();
            int userId = SessionManager.getInstance().getSession().getUser().getProfile().getUserId();
            if (manager.isInLibrary(getActivity(), mode, uid, userId)) {
                AudioOfflineManager.openBookFromService(getActivity(), book, melnevexSpiceManager, new MagazineOpenDialog(getActivity()));
            } else {
                showPurchaseDialog(book);
            }
        }

        @Override
        public void onCategoryClicked(AudioBookInfo book, String parentWidgetTitle) {
            menuAction = 7;
            showMessage(book.getLinkUrl());
        }

        @Override
        public void onShareClicked(AudioBookInfo book) {
            menuAction = 8;
            showMessage(book.getLinkUrl());
        }

        @Override
        public void onRateClicked(AudioBookInfo book) {
            menuAction = 9;
            showMessage(book.getLinkUrl());
        }

        @Override
        public void onReportClicked(AudioBookInfo book) {
            menuAction = 10;
            showMessage(book.getLinkUrl());
        }

        // Adds the book to the server library with type 2. The progress dialog is hidden on
        // failure, on success and when the user is not logged in. A success toast appears only
        // when the response data value is true.
        @Override
        public void onFollowClicked(final AudioBookInfo book) {
            // Add to library
            final LoadingDialogHelper loadingHelper = new LoadingDialogHelper(getActivity());
            loadingHelper.show(false, getString(R.string.addingToLibrary));

            if (SessionManager.getInstance().getSession().isLoggedIn()) {
                SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryService().addToLibrary(SessionManager.getInstance().getSession().getUser().getToken(), book.getLinkSegment(), 2);
                spiceManager.execute(request, new RequestListener() {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        loadingHelper.hide();
                        Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onRequestSuccess(Object o) {
                        handleResponse((AudioStatusResponse) o);
                    }

                    public void handleResponse(AudioStatusResponse response) {
                        loadingHelper.hide();
                        if (response.getData().isValue()) {
                            Toast.makeText(getActivity(), "Added to your library", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                        }
                    }
                });

            } else {
                loadingHelper.hide();
            }

        }

        @Override
        public void onRemoveClicked(AudioBookInfo book) {
            menuAction = 14;
            AudioOfflineManager.openBookFromService(getActivity(), book, melnevexSpiceManager, new MagazineOpenDialog(getActivity()));
        }

        // Uses the same sample toggle as a cell selection.
        @Override
        public void onMoreClicked(AudioBookInfo book, View target) {
            onBookSelected(book);
        }
    };

    /**
     * Passed to the purchase dialog. Only onDataLoaded acts, by opening the payment method dialog;
     * every other callback does nothing.
     */
    private ShopViewCallbacks dialogListener = new ShopViewCallbacks() {
        @Override
        public void showMessage(String toastMessage) {

        }

        @Override
        public void onWidgetSelected(WidgetInfo widgetInfo, int index) {

        }

        @Override
        public void onBookClicked(BookInfo bookInfo, int position) {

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
        public void onScrolledToEnd() {

        }

        @Override
        public void onLinkOpened(String linkUrl, String toastMessage, int orderPayId) {

        }

        @Override
        public void onEmptyState() {

        }

        @Override
        public void onNetworkError() {

        }

        @Override
        public void onDataLoaded() {
            PaymentMethodDialog dialog = new PaymentMethodDialog(getActivity(), spiceManager);
            dialog.show(getFragmentManager(), "");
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
        public void setLoadingVisible(String message, boolean canCancel) {

        }

        @Override
        public void onItemRangeChanged(int scrollY, int scrollValue) {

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
        public void onPageChanged(int index) {

        }

        @Override
        public void onShelfItemClicked(View sourceView, String shopCode, String linkUrl, int position) {

        }

        @Override
        public void onShelfItemLongClicked(View sourceView, String shopCode, String linkUrl, int position) {

        }

        @Override
        public void onShelfItemMenu(View sourceView, String shopCode, String linkUrl, int position) {

        }

        @Override
        public void onShelfItemFavorite(View sourceView, String shopCode, String linkUrl, int position) {

        }

        @Override
        public void onShelfItemRemoved(View sourceView, String shopCode, String linkUrl, int position) {

        }

        @Override
        public void onShelfItemDownloaded(View sourceView, String shopCode, String linkUrl, int position) {

        }

        @Override
        public void onShelfItemPreview(View sourceView, String shopCode, String linkUrl, int position) {

        }

        @Override
        public void onShelfItemDetails(View sourceView, String shopCode, String linkUrl, int position) {

        }
    };

    /**
     * When MusicService stops the attached sample player, this clears the sample state through
     * ensureDialog.
     */
    private MusicService.PlaybackCallback musicCallback = new MusicService.PlaybackCallback() {
        @Override
        public void onStop() {
            AudioCategoriesFragment.this.ensureDialog();
        }
    };

    public AudioCategoriesFragment(int type, FragmentCallback fragmentCallback) {
        super(type, fragmentCallback);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The base call inflates rootView and the sort controls. This override only makes the date,
     * price and title sort buttons and the filter bar visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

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
        // Requests the widget configured in AppConfig with arguments 0 and 100. loadMore later
        // asks for further pages of 20 by item count.
        SpringAndroidSpiceRequest shopRequest = ObServiceContext.getInstance().requestAudioWidget(AppConfig.audioWidgetId, 0, 100);
        spiceManager.execute(shopRequest, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                final ObAudioWidgetCoreRequestResult result = (ObAudioWidgetCoreRequestResult) o;
                handleResult(result);
            }

            // A failure stops the refresh indicator and shows a toast; the current items stay as
            // they were.
            @Override
            public void onRequestFailure(SpiceException e) {
                dismissDialogs();
                if (isLoading) {
                    isLoading = false;
                    stopRefreshing();
                }
                Toast.makeText(getActivity(), "Fail to load", Toast.LENGTH_LONG).show();
            }

            // Dialogs and the refresh state are cleared before the result is checked, so the
            // indicator stops even when the response has no items.
            public void handleResult(ObAudioWidgetCoreRequestResult result) {
                dismissDialogs();
                if (isLoading) {
                    isLoading = false;
                    stopRefreshing();
                }
                // items is assigned before requestPrices and showProgress because the sort and the
                // grid adapter both read that field.
                if (hasResultItems(result)) {
                    audioWidgetResult = result;
                    List<AudioBookInfo> itemBooks = result.getResult().getItems();
                    items = itemBooks;
                    requestPrices(itemBooks);
                    // showProgress applies sort mode 0, which builds the grid with this first page
                    // in server order.
                    showProgress();
                    hideProgress();
                }


            }
        });
    }

    /**
     * Returns true when both the result and its item list are non-null, so an empty list still
     * counts. Any exception thrown by the getters gives false.
     */
    private boolean hasResultItems(ObAudioWidgetCoreRequestResult result) {
        try {
            if (result.getResult() != null) {
                if (result.getResult().getItems() != null) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Replaces the list and redraws the grid. Clearing loadPending lets the scroll listener
     * request the next page.
     */
    public void updateItems(List<AudioBookInfo> newItems) {
        items = newItems;
        adapter.notifyDataSetChanged();
        loadPending = false;
    }

    /**
     * Resets to sort mode 0 and redraws the sort buttons.
     */
    public void showProgress() {
        applySortButtonStyles();
    }

    private void applySortButtonStyles() {
        setSortMode(0);

        updateSortButtons();
    }


    /**
     * Each case except 0 sorts a copy of items, replaces items with it and rebuilds the grid; mode
     * 0 keeps the current order. The modes are 2 sale date ascending, 3 price ascending, 4 title
     * A–Z, 6 sale date descending, 7 price descending and 8 title Z–A. Any other value changes
     * nothing but still dismisses dialogs.
     */
    @Override
    protected void setSortMode(int mode) {
        sortMode = mode;
        switch (sortMode) {
            case 0:
                setupGridView();
                break;
            case 2:

                ArrayList<AudioBookInfo> sortedListBySaleDate2 = new ArrayList<>(items);
                Collections.sort(sortedListBySaleDate2, new Comparator<AudioBookInfo>() {
                    @Override
                    public int compare(AudioBookInfo object, AudioBookInfo object1) {
                        return compareBooks(object, object1);
                    }

                    public int compareBooks(AudioBookInfo book1, AudioBookInfo book2) {
                        // compareTo is called on book1's sale date, so that value must be non-null
                        // for every item compared.
                        return book1.getSaleDate().compareTo(book2.getSaleDate());
                    }
                });
                items = sortedListBySaleDate2;

                setupGridView();

                break;
            case 3:
                ArrayList<AudioBookInfo> sortedList = new ArrayList<>(items);
                Collections.sort(sortedList, new Comparator<AudioBookInfo>() {
                    @Override
                    public int compare(AudioBookInfo a, AudioBookInfo b) {
                        return compareBooks(a, b);
                    }

                    public int compareBooks(AudioBookInfo book1, AudioBookInfo book2) {

                        // Books without price info sort before priced ones, and two unpriced books
                        // compare equal. Example: prices 30, none, 10 sort to none, 10, 30.
                        if (book1.getPriceInfo() != null) {
                            if (book2.getPriceInfo() != null) {
                                double ab1 = book1.getPriceInfo().getPrice();
                                double ab2 = book2.getPriceInfo().getPrice();
                                if (ab1 > ab2) {
                                    return 1;
                                }
                                if (ab1 < ab2) {
                                    return -1;
                                }
                            } else {
                                return 1;
                            }
                        } else {
                            return (book2.getPriceInfo() == null) ? 0 : -1;
                        }
                        return 0;
                    }
                });
                items = sortedList;

                setupGridView();

                break;
            case 4:
                ArrayList<AudioBookInfo> sortedListByTitle = new ArrayList<>(items);
                Collections.sort(sortedListByTitle, new Comparator<AudioBookInfo>() {
                    @Override
                    public int compare(AudioBookInfo object, AudioBookInfo object1) {
                        return compareBooks(object, object1);
                    }

                    public int compareBooks(AudioBookInfo book1, AudioBookInfo book2) {
                        // compareTo is called on book1's title, so a null title in the list makes
                        // the sort fail.
                        return book1.getTitle().compareTo(book2.getTitle());
                    }
                });
                items = sortedListByTitle;

                setupGridView();

                break;
            case 6:
                ArrayList<AudioBookInfo> sortedListBySaleDate = new ArrayList<>(items);
                Collections.sort(sortedListBySaleDate, new Comparator<AudioBookInfo>() {
                    @Override
                    public int compare(AudioBookInfo object, AudioBookInfo object1) {
                        return compareBooks(object, object1);
                    }

                    public int compareBooks(AudioBookInfo book1, AudioBookInfo book2) {
                        return book2.getSaleDate().compareTo(book1.getSaleDate());
                    }
                });
                items = sortedListBySaleDate;

                setupGridView();

                break;
            case 7:
                ArrayList<AudioBookInfo> sortedListByPrice = new ArrayList<>(items);
                Collections.sort(sortedListByPrice, new Comparator<AudioBookInfo>() {
                    @Override
                    public int compare(AudioBookInfo object, AudioBookInfo object1) {
                        return compareBooks(object, object1);
                    }

                    public int compareBooks(AudioBookInfo book1, AudioBookInfo book2) {
                        // The operands are swapped to sort in descending order, and unpriced books
                        // go last. Example: prices 30, none, 10 sort to 30, 10, none.
                        if (book1.getPriceInfo() != null) {
                            if (book2.getPriceInfo() != null) {
                                double ab1 = book2.getPriceInfo().getPrice();
                                double ab2 = book1.getPriceInfo().getPrice();
                                if (ab1 > ab2) return 1;
                                if (ab1 < ab2) return -1;
                            } else {
                                return -1;
                            }
                        } else {
                            return (book2.getPriceInfo() == null) ? 0 : 1;
                        }
                        return 0;
                    }
                });
                items = sortedListByPrice;

                setupGridView();

                break;
            case 8:

                ArrayList<AudioBookInfo> sortedListByZa = new ArrayList<>(items);
                Collections.sort(sortedListByZa, new Comparator<AudioBookInfo>() {
                    @Override
                    public int compare(AudioBookInfo object, AudioBookInfo object1) {
                        return compareBooks(object, object1);
                    }

                    public int compareBooks(AudioBookInfo book1, AudioBookInfo book2) {
                        return book2.getTitle().compareTo(book1.getTitle());
                    }
                });
                items = sortedListByZa;

                setupGridView();

                break;
        }
        dismissDialogs();
    }

    /**
     * Builds a new adapter on each call. Because it reads the items field on every getView and
     * getCount, later reassignments show up on the next notify. getCount returns 0 while items is
     * null. A cell view is created only when the recycled view is null.
     */
    private void setupGridView() {
        GridView gv = (GridView) rootView.findViewById(R.id.grid_view);

        adapter = new ArrayAdapter<AudioBookInfo>(getActivity(), 0) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {

                if (view == null) {
                    view = new AudioBookListItemView(getContext(), itemActionListener);
                }

                AudioBookListItemView itemView = (AudioBookListItemView) view;
                itemView.bind(items.get(position));

                return itemView;
            }

            @Override
            public int getCount() {
                return items == null ? 0 : items.size();
            }
        };
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Needs audioWidgetResult to be set. The list and index are passed on but openItem
                // does not use them.
                openItem(items.get(position).getLinkUrl(), audioWidgetResult.getResult().getTitle(), items, position);
            }
        });

        gv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Fires when the last visible position reaches the total count and no page is pending.
            // Example: 100 items, first visible 88, 12 visible gives 100 == 100, so loadMore(100,
            // 20) runs. The non-zero check stops an empty grid (0 == 0) from triggering it.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastVisible = firstVisibleItem + visibleItemCount;

                if (lastVisible != 0 && lastVisible == totalItemCount && loadPending == false) {
                    loadPending = true;

                    loadMore(totalItemCount, 20);
                }
            }
        });
    }

    private void openItem(String linkUrl, String parentWidgetTitle, List<AudioBookInfo> items2, int index) {
        DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager);
        router.openAudioWidget(linkUrl, parentWidgetTitle);
    }

    /**
     * Uses lastQuery from the base as the widget id and the current item count as the start
     * position. A non-empty page is appended to items in place, redrawn and priced again as a
     * whole list. An empty page leaves loadPending true, so scrolling triggers no further
     * requests, while a failure clears it so the next scroll retries.
     */
    private void loadMore(int currentPage, final int pageSize) {
        loadPending = true;
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidget(lastQuery, currentPage, pageSize);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                ObAudioWidgetCoreRequestResult result = (ObAudioWidgetCoreRequestResult) o;
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                loadPending = false;
            }

            public void handleResult(ObAudioWidgetCoreRequestResult result) {

                if (result.getResult().getItems().size() != 0) {
                    items.addAll(result.getResult().getItems());
                    updateItems(items);

                    requestPrices(items);
                }

            }
        });
    }

    /**
     * Collects the non-empty product codes and records each book under its code in itemsByCode
     * before asking AudioPriceService for prices. Books without a code are skipped and keep no
     * price info, so the price sorts put them at the ends.
     */
    private void requestPrices(List<AudioBookInfo> bookList) {
        AudioPriceService priceService = new AudioPriceService(getActivity(), spiceManager);
        final List<PriceInfo> prices = new ArrayList<>();

        ArrayList<String> ids = new ArrayList<>();
        for (AudioBookInfo item : bookList) {
            String code = item.getPaysbuyProductId();
            if (code != null && !code.isEmpty()) {
                ids.add(code);

                // Save on map
                List<AudioBookInfo> itemList = itemsByCode.get(code);
                if (itemList == null) {
                    itemList = new ArrayList<>();
                    itemsByCode.put(code, itemList);
                }
                itemList.add(item);

                Log.i(logTag, "Mapping" + " : " + code + " " + "\n with : " + item.getTitle() + " " + "\n and Free value is " + item.isFree());
            }
        }

        priceService.loadPrices(ids, new AudioPriceService.PriceCallback() {
            @Override
            public void onSuccess(ArrayList<PriceInfo> priceInfos) {
                // The callback copies the prices into the final local list, which applyPrices then
                // reads together with the shared map.
                prices.clear();
                prices.addAll(priceInfos);

                Log.i(logTag, "onRequestPriceSuccess : ");

                applyPrices(prices, itemsByCode);
            }

            @Override
            public void onError() {
                Log.i(logTag, "onRequestPriceFail");
            }
        });
    }

    /**
     * For each returned price, sets the parsed price on every book mapped to its code. The adapter
     * refresh is posted to the handler, and the price sort button is enabled only after the prices
     * have been written.
     */
    private void applyPrices(List<PriceInfo> prices, Map<String, List<AudioBookInfo>> itemsByCode) {
        for (PriceInfo price : prices) {
            for (AudioBookInfo item : itemsByCode.get(price.getCode())) {
                item.setPriceInfo(price.parseToolderPrice());
                Log.i(logTag, "onRequestPriceSuccess : price " + price.getPriceText());
            }
        }
        // Update UI
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                priceButton.setEnabled(true);
            }
        });

    }

    /**
     * Loads the widget for the link through ShopActionHelper, using the menuAction code the caller
     * has just set.
     */
    private void showMessage(String linkUrl) {
        ShopActionHelper actionHelper = new ShopActionHelper(getActivity(), 4, menuAction, spiceManager);
        actionHelper.loadAudioWidget(linkUrl);
    }

    /**
     * Builds the price list dialog for the book; cash payment is allowed only when the session
     * user is a member. The listener is attached after show, and its onDataLoaded opens the
     * payment method dialog.
     */
    private void showPurchaseDialog(AudioBookInfo book) {
        android.support.v4.app.FragmentActivity activity = getActivity();
        boolean allowCash = SessionManager.getInstance().getSession().getUser().isMember();
        ProductPriceAdapter adapter = new ProductPriceAdapter(book);
        boolean simplePrice = false;
        PriceListDialog dialog = new PriceListDialog(activity, adapter, allowCash, melnevexSpiceManager, getActivity().getSupportFragmentManager(), book, simplePrice);
        dialog.show(getFragmentManager(), "");
        dialog.setDialogListener(dialogListener);
    }

    /**
     * Always clears the selected book's active-sample flag. Only when the shared player is playing
     * does it stop and reset the player, resume MusicService if it was playing before the sample,
     * and redraw the grid. While a sample is still preparing, only the flag changes.
     */
    public void ensureDialog() {
        if (selectedItem != null) {
            selectedItem.setActiveSample(false);
        }

        if (getPlayer().isPlaying()) {
            getPlayer().stop();
            getPlayer().reset();

            if (playingViaService) {
                MusicService.playInstance();
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * MediaPlayerManager hands out one player shared as a singleton, so each reset or stop here
     * affects whatever else is using it.
     */
    private MediaPlayer getPlayer() {
        return MediaPlayerManager.getInstance().getPlayer();
    }

    /**
     * Shows a loading dialog that can be cancelled through cancelListener. Example: a link
     * a/b/1234 gives segment "1234" and setId(1234). A last segment that is not a number makes
     * Integer.parseInt throw NumberFormatException.
     */
    private void loadSample() {
        loadingDialog.show(false, "Loading", cancelListener);
        // The last path segment of the link is the audio id
        String[] urlParts = selectedItem.getLinkUrl().split("/");
        String segment = urlParts[urlParts.length - 1];
        selectedItem.setId(Integer.parseInt(segment));
        SpringAndroidSpiceRequest request = sampleSpiceManager.getAudio(AppConfig.appFolderName, "" + selectedItem.getLinkId());

        // The response is cached under "audiosample" plus the link id for 7,200,000 ms (two
        // hours), so reloading the same sample within that time can be served from the cache.
        spiceManager.execute(request, "audiosample" + selectedItem.getLinkId(), 7200000L, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                final AudioDetailResponse response = (AudioDetailResponse) o;
                handleDetail(response);
            }

            // On failure the dialog closes and the flag is cleared, so the book can be selected
            // again.
            @Override
            public void onRequestFailure(SpiceException e) {
                Log.d("Audio.Sample", "REQUEST FAILED");
                loadingDialog.hide();
                selectedItem.setActiveSample(false);
            }

            public void handleDetail(AudioDetailResponse detail) {
                sample = detail.getData();
                preparePlayer();
            }
        });
    }

    /**
     * Prepares asynchronously from the sample's file URL. When preparation finishes, the sample
     * starts and the loading dialog closes. When the sample ends, MusicService gets its player
     * back and the sample state is cleared. An IOException from setDataSource closes the dialog
     * and clears the flag instead.
     */
    private void preparePlayer() {
        try {
            // setDataSource is only accepted while the shared player is idle, so the shared player
            // is reset first.
            getPlayer().reset();
            getPlayer().setDataSource(sample.getSampleFileUrl());
            getPlayer().prepareAsync();
            Log.d("Audio.Sample", "Preparing");
            getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // playingViaService is updated only when a service instance exists; otherwise
                    // it keeps its previous value.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(mp, musicCallback);
                        if (MusicService.getInstance().isPlaying()) {
                            playingViaService = true;
                        } else {
                            playingViaService = false;
                        }
                    }
                    // Pauses the music service so the sample does not play over it.
                    MusicService.pauseInstance();

                    mp.start();
                    loadingDialog.hide();
                }
            });
            getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(null, musicCallback);
                    }
                    // Resuming has to happen here: once playback has completed the player is no
                    // longer playing, so the ensureDialog call below only clears the flag.
                    if (playingViaService) {
                        MusicService.playInstance();
                    }
                    ensureDialog();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            loadingDialog.hide();
            selectedItem.setActiveSample(false);
        }
    }
}
